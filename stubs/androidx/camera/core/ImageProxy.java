// Stand-in for CameraX's ImageProxy (see ProcessCameraProvider).
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy {
  void close();
  ImageInfo getImageInfo();
  Image getImage();
}
