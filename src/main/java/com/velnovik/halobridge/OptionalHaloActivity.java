/*
 * Cordova host activity that loads the payment module by reflection during creation on supported
 * devices, then forwards lifecycle events and camera loans to it. The halo field is the shared
 * state: null means unavailable, and unavailableReason then holds the code that HaloBridge reports
 * to JavaScript. A linkage or runtime failure from the module clears that field through
 * disableHalo, which stops forwarding and new camera loans. The created flag means the module is
 * loaded at most once.
 */
package com.velnovik.halobridge;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CordovaActivity;

public class OptionalHaloActivity extends CordovaActivity {

  private volatile HaloLifecycle halo;
  /**
   * Starts as MODULE_NOT_INSTALLED and becomes null only after the module has been created
   * successfully.
   */
  private volatile String unavailableReason = "MODULE_NOT_INSTALLED";
  private PersistableBundle createPersistentState;
  private boolean created;
  /**
   * Outstanding camera loans: each borrowHaloCamera call adds one, and its Runnable subtracts one
   * at most once.
   */
  private int haloCameraUsers;

  public final HaloLifecycle getHalo() { return halo; }
  public final String getHaloUnavailableReason() { return unavailableReason; }

  // Reference-counts camera borrowers: the first one asks the Halo module to give up the camera,
  // and the returned Runnable hands it back once the last borrower is done.
  public final Runnable borrowHaloCamera() {
    final HaloLifecycle currentHalo = halo;
    // Callers must accept a null release Runnable when no module is loaded.
    if (currentHalo == null) return null;
    if (haloCameraUsers == 0) currentHalo.requestCameraUsage();
    haloCameraUsers++;
    final AtomicBoolean returned = new AtomicBoolean();
    return () -> {
      // The flag makes a second run a no-op; if the module has since been disabled or replaced,
      // the loan is dropped without touching the count.
      if (!returned.compareAndSet(false, true) || halo != currentHalo) return;
      haloCameraUsers--;
      if (haloCameraUsers == 0) {
        try {
          currentHalo.returnCameraUsage();
        } catch (LinkageError | RuntimeException failure) {
          disableHalo("MODULE_CAMERA_RETURN_FAILED", failure);
        }
      }
    };
  }

  /** Turns the Halo module off and records why. */
  public final void disableHalo(String reason, Throwable cause) {
    halo = null;
    unavailableReason = reason;
    Log.e("OptionalHalo", reason + (cause == null ? "" : ": " + cause.getClass().getSimpleName()));
  }

  private void attachHalo(Bundle savedState, PersistableBundle persistedState) {
    // Both onCreate overloads call this, so the flag keeps the module from being created twice.
    if (created) return;
    created = true;

    // Unsupported devices and a missing module just leave Halo unavailable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      unavailableReason = "UNSUPPORTED_ANDROID_VERSION";
      return;
    }
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
      unavailableReason = "NFC_NOT_SUPPORTED";
      return;
    }

    try {
      final Class<?> implementation = Class.forName(
          "com.velnovik.halofeature.HaloFeature", true, getClassLoader());
      final HaloLifecycle candidate = (HaloLifecycle) implementation
          .getDeclaredConstructor().newInstance();
      candidate.create(this, savedState, persistedState);
      // Stored only after create returns, so a module whose create throws never receives forwarded
      // events.
      halo = candidate;
      unavailableReason = null;
    } catch (ClassNotFoundException absent) {
      unavailableReason = "MODULE_NOT_INSTALLED";
    } catch (ReflectiveOperationException | LinkageError | RuntimeException invalid) {
      disableHalo("MODULE_STARTUP_FAILED", invalid);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    attachHalo(savedInstanceState, createPersistentState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState, PersistableBundle createPersistentState) {
    // The base implementation calls onCreate(Bundle); cache the persistent state so that call
    // can hand it to the module.
    this.createPersistentState = createPersistentState;
    super.onCreate(savedInstanceState, createPersistentState);
    attachHalo(savedInstanceState, createPersistentState);
    this.createPersistentState = null;
  }

  private void forward(Runnable call) {
    // Checked before running so the lambdas below, which read the field again, are skipped once
    // the module is disabled.
    if (halo == null) return;
    try {
      call.run();
    } catch (LinkageError | RuntimeException failure) {
      disableHalo("MODULE_LIFECYCLE_FAILED", failure);
    }
  }

  @Override
  public void onStart() { super.onStart(); forward(() -> halo.start()); }

  @Override
  public void onResume() { super.onResume(); forward(() -> halo.resume()); }

  @Override
  public void onPause() { super.onPause(); forward(() -> halo.pause()); }

  @Override
  public void onStop() { super.onStop(); forward(() -> halo.stop()); }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    forward(() -> halo.save(outState));
  }

  @Override
  public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    super.onSaveInstanceState(outState, outPersistentState);
    forward(() -> halo.save(outState, outPersistentState));
  }

  @Override
  public void onDestroy() { super.onDestroy(); forward(() -> halo.destroy()); halo = null; }
}
