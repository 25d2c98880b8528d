// Stand-in for CameraX's CameraInfo (see ProcessCameraProvider): the members PaymentQRActivity and
// its tests call.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
  boolean hasFlashUnit();
  LiveData<CameraState> getCameraState();
  LiveData<Integer> getTorchState();
}
