/*
 * Cordova plugin that fronts an optional payment module held by OptionalHaloActivity: it answers
 * availability itself and forwards every other action to a plugin the module creates. The delegate
 * is built on first use with this plugin's service name, Cordova interface, web view and
 * preferences, and it then receives reset and destroy events. A linkage or runtime failure
 * disables the module on the activity, so later calls report it as unavailable.
 */
package com.velnovik.halobridge;

import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HaloBridge extends CordovaPlugin {

  private CordovaPlugin privateHaloPlugin;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
      throws JSONException {
    final OptionalHaloActivity host = (OptionalHaloActivity) cordova.getActivity();
    final HaloLifecycle halo = host.getHalo();

    // Availability is answered even when the Halo module is absent.
    if ("getAvailability".equals(action)) {
      final JSONObject result = new JSONObject();
      result.put("available", halo != null);
      result.put("minimumApi", Build.VERSION_CODES.Q);
      // reason is JSON null when the module is loaded; otherwise it is the activity's recorded
      // code, such as NFC_NOT_SUPPORTED.
      result.put("reason", halo == null ? host.getHaloUnavailableReason() : JSONObject.NULL);
      callbackContext.success(result);
      return true;
    }

    if (halo == null) {
      callbackContext.error("Card Tap to Pay is unavailable on this device ("
          + host.getHaloUnavailableReason() + "). Use QR payments instead.");
      return true;
    }

    // Every other action goes to the module's own plugin, created on first use.
    try {
      if (privateHaloPlugin == null) {
        privateHaloPlugin = halo.createPlugin();
        privateHaloPlugin.privateInitialize(
            getServiceName(), cordova, webView, preferences);
      }
      return privateHaloPlugin.execute(action, args, callbackContext);
    } catch (LinkageError | RuntimeException failure) {
      // Once the module is disabled, getHalo returns null, so the next call takes the unavailable
      // branch above.
      host.disableHalo("MODULE_PLUGIN_FAILED", failure);
      callbackContext.error(
          "Card Tap to Pay could not start. Restart the app or use QR payments.");
      return true;
    }
  }

  @Override
  public void onReset() {
    if (privateHaloPlugin != null) {
      privateHaloPlugin.onReset();
    }
  }

  @Override
  public void onDestroy() {
    if (privateHaloPlugin != null) {
      privateHaloPlugin.onDestroy();
    }
    privateHaloPlugin = null;
  }
}
