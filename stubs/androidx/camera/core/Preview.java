// Stand-in for CameraX's Preview (see ProcessCameraProvider): no frames are drawn on this JVM.
package androidx.camera.core;

public final class Preview extends UseCase {
  public interface SurfaceProvider {
  }

  public void setSurfaceProvider(SurfaceProvider surfaceProvider) {}

  public static final class Builder {
    public Preview build() { return new Preview(); }
  }
}
