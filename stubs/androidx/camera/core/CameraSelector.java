// Stand-in for CameraX's CameraSelector (see ProcessCameraProvider): the stand-in device has only
// its back camera.
package androidx.camera.core;

public final class CameraSelector {
  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
}
