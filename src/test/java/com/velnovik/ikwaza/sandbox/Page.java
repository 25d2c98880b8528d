package com.velnovik.ikwaza.sandbox;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web page: starts the app as Android launches it, calls the plugins through Cordova's
 * plugin manager as cordova.exec does, and launches the scanner from the intent a plugin starts.
 */
public class Page {
  public final ActivityController<MainActivity> app;
  public final PluginManager plugins;
  public ActivityController<Activity> scanner;

  public Page(boolean nfc) throws Exception {
    Application context = RuntimeEnvironment.getApplication();
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
    app = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    plugins = ((CordovaWebView) ReflectionHelpers.getField(app.get(), "appView")).getPluginManager();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
    Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /**
   * Calls an action; the returned list gets each result that its callbacks receive, as
   * "success ..." or "error ...".
   */
  public List<String> exec(String service, String action, Object... args) throws Exception {
    List<String> results = new ArrayList<>();
    CallbackContext callback = new CallbackContext(action, null) {
      @Override public void sendPluginResult(PluginResult result) {
        results.add((result.getStatus() == PluginResult.Status.OK.ordinal() ? "success " : "error ")
            + result.getMessage());
      }
    };
    String rawArgs = new org.json.JSONArray(args).toString();
    if (!plugins.getPlugin(service).execute(action, rawArgs, callback)) results.add("error invalid action");
    return results;
  }

  /** Android launches the activity that the app last started, pausing the app. */
  public Activity openScanner() throws Exception {
    Intent started = shadowOf(app.get()).getNextStartedActivity();
    app.pause();
    scanner = launch(started);
    return scanner.get();
  }

  public void answerCamera(boolean granted) {
    PermissionsRequest request = shadowOf(scanner.get()).getLastRequestedPermission();
    if (granted) shadowOf(scanner.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
    scanner.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
  }

  /** Lets the camera run for about the given number of frames, or until the scanner finishes. */
  public void frames(int count) throws InterruptedException {
    for (int i = 0; i < count && !scanner.get().isFinishing(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
      Thread.sleep(40);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Android destroys a finished scanner and resumes the app. */
  public void closeScanner() {
    scanner.pause();
    app.resume();
    scanner.stop().destroy();
  }

  /** The text views that the scanner shows, in order. */
  private List<TextView> shown() {
    List<TextView> views = new ArrayList<>();
    collect(scanner.get().getWindow().getDecorView(), views);
    return views;
  }

  private static void collect(View view, List<TextView> views) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) views.add((TextView) view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      collect(((ViewGroup) view).getChildAt(i), views);
    }
  }

  public List<String> shownTexts() {
    List<String> texts = new ArrayList<>();
    for (TextView view : shown()) texts.add(view.getText().toString());
    return texts;
  }

  public void press(String text) {
    for (TextView view : shown()) if (text.contentEquals(view.getText())) view.performClick();
  }
}
