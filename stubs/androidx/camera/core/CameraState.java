// Stand-in for CameraX's CameraState (see ProcessCameraProvider).
package androidx.camera.core;

public abstract class CameraState {
  public enum Type { PENDING_OPEN, OPENING, OPEN, CLOSING, CLOSED }

  public abstract Type getType();

  /**
   * The state made here has no error; the real CameraState also carries one, read through
   * getError, which this stub lacks.
   */
  public static CameraState create(Type type) {
    return new CameraState() {
      @Override public Type getType() { return type; }
    };
  }
}
