// Stand-in for CameraX's PreviewView: a plain view, as no camera frames are drawn on this JVM.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {
  private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

  public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

  public PreviewView(Context context) { super(context); }

  public void setImplementationMode(ImplementationMode mode) {}

  public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }
}
