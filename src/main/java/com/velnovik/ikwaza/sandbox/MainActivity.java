/*
 * The app's launch activity: it lets its base class set up, then loads the launch URL into the
 * page.
 */
package com.velnovik.ikwaza.sandbox;

import android.os.Bundle;

import com.velnovik.halobridge.OptionalHaloActivity;

public class MainActivity extends OptionalHaloActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadUrl(launchUrl);
  }
}
