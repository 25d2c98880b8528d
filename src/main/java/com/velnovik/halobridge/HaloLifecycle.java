/*
 * Contract the optional module implements: OptionalHaloActivity forwards its lifecycle events and
 * camera loans to it, and HaloBridge gets the module's Cordova plugin from createPlugin.
 */
package com.velnovik.halobridge;

import android.os.Bundle;
import android.os.PersistableBundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;

public interface HaloLifecycle {
  CordovaPlugin createPlugin();
  void requestCameraUsage();
  void returnCameraUsage();
  void create(CordovaActivity activity, Bundle savedState, PersistableBundle persistedState);
  void start();
  void resume();
  void pause();
  void stop();
  void destroy();
  void save(Bundle state);
  void save(Bundle state, PersistableBundle persistedState);
}
