// Stand-in for CameraX's Camera (see ProcessCameraProvider): the members PaymentQRActivity calls.
package androidx.camera.core;

public interface Camera {
  CameraControl getCameraControl();
  CameraInfo getCameraInfo();
}
