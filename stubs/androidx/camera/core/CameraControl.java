// Stand-in for CameraX's CameraControl (see ProcessCameraProvider): the members PaymentQRActivity calls.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
  ListenableFuture<Void> enableTorch(boolean torch);
}
