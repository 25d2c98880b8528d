/*
 * Cordova plugin that runs one QR scan at a time. scan opens PaymentQRActivity under a fresh
 * random session id and holds the callback until onScanResult arrives with that id. cancel asks
 * the activity to close the current session. scan, cancel and reset change the callback and
 * session fields on the UI thread.
 */
package com.velnovik.paymentqr;

import android.content.Intent;

import com.velnovik.halobridge.OptionalHaloActivity;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentQRPlugin extends CordovaPlugin {
  private CallbackContext scanCallback;
  private String sessionId;

  Runnable requestCameraUsage() {
    // Lends the camera only when the host is an OptionalHaloActivity; otherwise it returns null,
    // and the scanner holds no loan.
    return cordova.getActivity() instanceof OptionalHaloActivity
        ? ((OptionalHaloActivity) cordova.getActivity()).borrowHaloCamera() : null;
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    if ("scan".equals(action)) {
      cordova.getActivity().runOnUiThread(() -> {
        // A second scan is refused while one is pending, rather than replacing the pending
        // callback.
        if (scanCallback != null) {
          callbackContext.error("A QR scanner is already open.");
          return;
        }
        scanCallback = callbackContext;
        sessionId = UUID.randomUUID().toString();
        try {
          Intent intent = new Intent(cordova.getActivity(), PaymentQRActivity.class);
          intent.putExtra("sessionId", sessionId);
          // Registered before startActivity so the new screen finds its session in onCreate.
          PaymentQRActivity.registerSession(sessionId, this);
          cordova.getActivity().startActivity(intent);
        } catch (Exception error) {
          PaymentQRActivity.clearSession(sessionId);
          scanCallback = null;
          sessionId = null;
          callbackContext.error("Unable to open the QR scanner.");
        }
      });
      return true;
    }

    if ("cancel".equals(action)) {
      cordova.getActivity().runOnUiThread(() -> {
        PaymentQRActivity.cancelSession(sessionId);
        callbackContext.success();
      });
      return true;
    }

    return false;
  }

  void onScanResult(String eventSessionId, String text, String errorCode, String errorMessage) {
    // Results for a different or already answered session are ignored; the fields are cleared
    // before replying, so at most one reply goes out.
    if (scanCallback == null || sessionId == null || !sessionId.equals(eventSessionId)) return;
    CallbackContext callback = scanCallback;
    scanCallback = null;
    sessionId = null;
    try {
      if (errorMessage != null) {
        JSONObject error = new JSONObject();
        error.put("code", errorCode);
        error.put("message", errorMessage);
        callback.error(error);
      } else {
        JSONObject result = new JSONObject();
        // A null text with no error message means a cancellation, giving cancelled true and no
        // text.
        result.put("cancelled", text == null);
        if (text != null) result.put("text", text);
        callback.success(result);
      }
    } catch (JSONException error) {
      callback.error("Unable to read the QR scan result.");
    }
  }

  @Override
  public void onResume(boolean multitasking) {
    // A session still open when the host resumes is cancelled.
    if (scanCallback != null) PaymentQRActivity.cancelSession(sessionId);
  }

  @Override
  public void onReset() {
    cordova.getActivity().runOnUiThread(() -> {
      PaymentQRActivity.cancelSession(sessionId);
      PaymentQRActivity.clearSession(sessionId);
      scanCallback = null;
      sessionId = null;
    });
  }

  @Override
  public void onDestroy() {
    onReset();
  }
}
