// Stand-in for CameraX's UseCase (see ProcessCameraProvider).
package androidx.camera.core;

public abstract class UseCase {
}
