/*
 * Full-screen QR scanner that a PaymentQRPlugin opens for a single scan session. It reports at
 * most one outcome back: the first decoded QR text, a cancellation, or an error code with a
 * message. Static fields link sessions to screens: registerSession stores the session id and a
 * weak plugin reference, and cancelSession closes a matching open screen. On creation it borrows
 * the camera from the host's optional module, builds the layout in code, and starts CameraX
 * preview and ML Kit analysis once camera permission is held.
 */
package com.velnovik.paymentqr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaymentQRActivity extends ComponentActivity {
  private static final int CAMERA_PERMISSION = 8702;
  /**
   * Session whose result is still wanted; cleared on delivery or by clearSession.
   */
  private static String registeredSession;
  /**
   * Remembers a cancel that arrives before its screen opens, so onCreate can close at once;
   * registerSession resets it.
   */
  private static String cancelledSession;
  /**
   * Weak references, so these static fields do not keep a closed screen or a released plugin
   * alive.
   */
  private static WeakReference<PaymentQRActivity> active = new WeakReference<>(null);
  private static WeakReference<PaymentQRPlugin> resultTarget = new WeakReference<>(null);
  /**
   * True while one frame is being decoded; frames that arrive in the meantime are closed unused.
   */
  private final AtomicBoolean processing = new AtomicBoolean(false);
  private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
  private String sessionId;
  private PreviewView previewView;
  private Button torchButton;
  private ProcessCameraProvider cameraProvider;
  private Camera camera;
  private BarcodeScanner scanner;
  private Runnable cameraRelease;
  private boolean torchEnabled;
  /**
   * Volatile because the analyzer thread on cameraExecutor reads it.
   */
  private volatile boolean finished;

  /** Records the session whose result goes to the given plugin. */
  static void registerSession(String sessionId, PaymentQRPlugin plugin) {
    registeredSession = sessionId;
    resultTarget = new WeakReference<>(plugin);
    cancelledSession = null;
  }

  static void clearSession(String sessionId) {
    // Only the current session is cleared, so a stale id from an earlier scan leaves a newer
    // registration intact.
    if (sessionId != null && sessionId.equals(registeredSession)) {
      registeredSession = null;
      resultTarget.clear();
    }
  }

  private void deliverResult(String text, String code, String message) {
    PaymentQRPlugin plugin = resultTarget.get();
    // Delivery is one-shot: clearSession runs before the plugin callback, so any later call finds
    // no matching session.
    if (plugin == null || sessionId == null || !sessionId.equals(registeredSession)) return;
    clearSession(sessionId);
    plugin.onScanResult(sessionId, text, code, message);
  }

  /** Marks the session cancelled and closes its scanner if it is open. */
  static void cancelSession(String sessionId) {
    if (sessionId == null) return;
    cancelledSession = sessionId;
    PaymentQRActivity live = active.get();
    if (live != null && sessionId.equals(live.sessionId)) live.finishCancelled();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sessionId = getIntent().getStringExtra("sessionId");
    // Makes this the screen that cancelSession targets; onDestroy clears it only if no newer
    // screen has replaced it.
    active = new WeakReference<>(this);
    // Closes at once if the intent lacks a session, the session is no longer registered, the
    // plugin is gone, or the session was cancelled before launch; a cancellation is reported only
    // if the session still matches.
    if (sessionId == null || !sessionId.equals(registeredSession)
        || resultTarget.get() == null || sessionId.equals(cancelledSession)) {
      finishCancelled();
      return;
    }
    try {
      PaymentQRPlugin plugin = resultTarget.get();
      if (plugin == null) {
        finishCancelled();
        return;
      }
      // May be null when the host has no module; releaseCameraAfterClose then has nothing to
      // return.
      cameraRelease = plugin.requestCameraUsage();
    } catch (LinkageError | RuntimeException failure) {
      // Report a normal error to the plugin instead of letting the exception escape.
      finishError("CAMERA_UNAVAILABLE", "Unable to obtain camera access. Please try again.");
      return;
    }

    // Content draws behind the system bars, and the insets listener pads the root by the bar
    // sizes.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(16, 45, 85));
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });

    TextView title = new TextView(this);
    title.setText("Scan QR Code");
    title.setTextColor(Color.WHITE);
    title.setTextSize(22);
    title.setPadding(dp(20), dp(16), dp(20), dp(8));
    root.addView(title);

    TextView subtitle = new TextView(this);
    subtitle.setText("Scan the QR code on the receiver's phone");
    subtitle.setTextColor(Color.WHITE);
    subtitle.setTextSize(16);
    subtitle.setPadding(dp(20), 0, dp(20), dp(16));
    root.addView(subtitle);

    previewView = new PreviewView(this);
    previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    root.addView(previewView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1));

    LinearLayout buttons = new LinearLayout(this);
    buttons.setGravity(Gravity.CENTER);
    buttons.setPadding(dp(12), dp(8), dp(12), dp(8));
    torchButton = new Button(this);
    torchButton.setText("Turn light on");
    torchButton.setVisibility(Button.GONE);
    torchButton.setOnClickListener(view -> {
      if (camera == null) return;
      torchEnabled = !torchEnabled;
      camera.getCameraControl().enableTorch(torchEnabled);
      torchButton.setText(torchEnabled ? "Turn light off" : "Turn light on");
    });
    buttons.addView(torchButton);
    Button cancel = new Button(this);
    cancel.setText("Cancel");
    cancel.setOnClickListener(view -> finishCancelled());
    buttons.addView(cancel);
    root.addView(buttons);
    setContentView(root);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() { finishCancelled(); }
    });

    scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .build());

    // Without permission, the answer arrives in onRequestPermissionsResult, which either starts
    // the camera or reports CAMERA_PERMISSION_DENIED.
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      startCamera();
    } else {
      requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Ignored once the screen has finished, for example after a cancel while the permission dialog
    // was open.
    if (requestCode != CAMERA_PERMISSION || finished) return;
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
    else finishError("CAMERA_PERMISSION_DENIED", "Allow camera access to scan a payment QR code.");
  }

  private void startCamera() {
    ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
    providerFuture.addListener(() -> {
      // The provider may arrive after the screen has closed or been destroyed; nothing is bound
      // then.
      if (finished || isDestroyed()) return;
      try {
        cameraProvider = providerFuture.get();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so a slow decode
        // does not build up a backlog.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
            .setTargetResolution(new Size(1280, 720))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();
        analysis.setAnalyzer(cameraExecutor, proxy -> {
          // One frame is decoded at a time; skipped frames must still be closed, or CameraX stops
          // delivering new ones.
          if (finished || !processing.compareAndSet(false, true)) {
            proxy.close();
            return;
          }
          if (proxy.getImage() == null) {
            proxy.close();
            processing.set(false);
            return;
          }
          try {
            InputImage image = InputImage.fromMediaImage(proxy.getImage(),
                proxy.getImageInfo().getRotationDegrees());
            scanner.process(image)
                .addOnSuccessListener(barcodes -> {
                  if (finished) return;
                  // The first barcode with non-empty raw text wins; empty results leave the scan
                  // running.
                  for (Barcode barcode : barcodes) {
                    String value = barcode.getRawValue();
                    if (value != null && !value.isEmpty()) {
                      // Set before delivery so frames already in flight see the scan as done.
                      finished = true;
                      deliverResult(value, null, null);
                      finish();
                      return;
                    }
                  }
                })
                .addOnFailureListener(error -> {
                  if (!finished) finishError("SCAN_FAILED", "Unable to read the QR code. Please try again.");
                })
                .addOnCompleteListener(task -> {
                  // Runs after either success or failure, so the frame is closed and the next one
                  // is accepted.
                  proxy.close();
                  processing.set(false);
                });
          } catch (Exception error) {
            proxy.close();
            processing.set(false);
            // The analyzer runs on cameraExecutor, so the error is reported on the UI thread.
            runOnUiThread(() -> finishError("SCAN_FAILED", "Unable to read the QR code. Please try again."));
          }
        });
        camera = cameraProvider.bindToLifecycle(
            this,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            analysis);
        if (camera.getCameraInfo().hasFlashUnit()) torchButton.setVisibility(Button.VISIBLE);
      } catch (Exception error) {
        finishError("CAMERA_UNAVAILABLE", "Unable to open the camera. Please try again.");
      }
    }, ContextCompat.getMainExecutor(this));
  }

  private int dp(int value) {
    // Converts dp to pixels: for example, 20 dp at density 2.75 rounds to 55 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void finishCancelled() {
    // The finished guard here and in finishError means whichever outcome comes first is the only
    // one reported.
    if (finished) return;
    finished = true;
    deliverResult(null, null, null);
    finish();
  }

  private void finishError(String code, String message) {
    if (finished) return;
    finished = true;
    deliverResult(null, code, message);
    finish();
  }

  /**
   * Unbinds the camera and hands it back to its lender only once CameraX reports that it has
   * closed.
   */
  private void releaseCameraAfterClose() {
    Runnable release = cameraRelease;
    cameraRelease = null;
    // The state LiveData is taken before unbindAll so the close can still be observed afterwards.
    LiveData<CameraState> state = camera == null ? null : camera.getCameraInfo().getCameraState();
    if (cameraProvider != null) cameraProvider.unbindAll();
    if (release == null) return;
    // With no bound camera there is no close to wait for, so the loan is returned at once.
    if (state == null) {
      release.run();
      return;
    }
    state.observeForever(new Observer<CameraState>() {
      @Override public void onChanged(CameraState value) {
        // Intermediate states such as CLOSING are ignored; the observer removes itself on CLOSED,
        // so the loan is returned once.
        if (value != null && value.getType() == CameraState.Type.CLOSED) {
          state.removeObserver(this);
          release.run();
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    // A screen destroyed while finishing without an outcome reports a cancellation; one destroyed
    // for a configuration change reports nothing.
    if (!finished && isFinishing()) deliverResult(null, null, null);
    finished = true;
    releaseCameraAfterClose();
    if (scanner != null) scanner.close();
    cameraExecutor.shutdown();
    if (active.get() == this) active.clear();
    super.onDestroy();
  }
}
