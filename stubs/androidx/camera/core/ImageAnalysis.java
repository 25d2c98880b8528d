// Stand-in for CameraX's ImageAnalysis (see ProcessCameraProvider): hands each frame of the bound
// camera to the analyzer on its executor.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
  private Executor executor;
  private Analyzer analyzer;

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  /** The stand-in camera's way in: the frame goes to the analyzer, if one is set. */
  public void analyze(ImageProxy frame) {
    Analyzer target = analyzer;
    if (target != null) executor.execute(() -> target.analyze(frame));
  }

  public static final class Builder {
    public Builder setTargetResolution(Size resolution) { return this; }
    public Builder setBackpressureStrategy(int strategy) { return this; }
    public ImageAnalysis build() { return new ImageAnalysis(); }
  }
}
