// Stand-in for the separately delivered Halo card tap-to-pay module, which OptionalHaloActivity
// loads by this class name. The payment SDK, card reader and payment service behind it are not
// rebuilt: this plain module records the lifecycle it is handed, gives up and takes back the camera
// when asked, and its plugin answers each action with what it was given. Only a test's own call to
// fail makes a call throw, as a broken module would.
package com.velnovik.halofeature;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.velnovik.halobridge.HaloLifecycle;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HaloFeature implements HaloLifecycle {
  private static String failing;
  /** Each call the module received, in order. */
  public final List<String> calls = new ArrayList<>();
  public boolean cameraGivenUp;

  /** Makes the named call of every module throw from now on, or none when null. */
  public static void fail(String call) { failing = call; }

  private void call(String name) {
    if (name.equals(failing)) throw new IllegalStateException("Halo " + name + " failed");
    calls.add(name);
  }

  @Override public CordovaPlugin createPlugin() {
    call("createPlugin");
    return new CordovaPlugin() {
      @Override
      public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
          throws JSONException {
        call("execute");
        callbackContext.success(new JSONObject()
            .put("service", getServiceName()).put("action", action).put("args", args));
        return true;
      }

      @Override public void onReset() { call("plugin.reset"); }
      @Override public void onDestroy() { call("plugin.destroy"); }
    };
  }

  @Override public void requestCameraUsage() { call("requestCameraUsage"); cameraGivenUp = true; }
  @Override public void returnCameraUsage() { call("returnCameraUsage"); cameraGivenUp = false; }

  @Override
  public void create(CordovaActivity activity, Bundle savedState, PersistableBundle persistedState) {
    call("create");
  }

  @Override public void start() { call("start"); }
  @Override public void resume() { call("resume"); }
  @Override public void pause() { call("pause"); }
  @Override public void stop() { call("stop"); }
  @Override public void destroy() { call("destroy"); }
  @Override public void save(Bundle state) { call("save"); }
  @Override public void save(Bundle state, PersistableBundle persistedState) { call("save"); }
}
