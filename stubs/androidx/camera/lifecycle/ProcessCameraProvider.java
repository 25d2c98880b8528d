// Stand-in for CameraX's ProcessCameraProvider and the device's back camera, which cannot open on
// this JVM. The camera has a flash and sees the picture file named by the system property
// camera.picture (without one, a blank grey picture): while bound, it gives the ImageAnalysis that
// picture as YUV_420_888 frames, one about every 33 ms after the one before is closed. Its state is
// OPEN while bound and turns CLOSED shortly after unbindAll, as a real camera's does.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class ProcessCameraProvider {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final BackCamera camera = new BackCamera();
  private ImageAnalysis analysis;
  private int width = 640;
  private int height = 480;
  private byte[] luminance;
  private Image.Plane[] planes;

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return Futures.immediateFuture(new ProcessCameraProvider());
  }

  public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    String picture = System.getProperty("camera.picture");
    if (picture == null) {
      luminance = new byte[width * height];
      Arrays.fill(luminance, (byte) 128);
    } else {
      see(picture);
    }
    // Every frame shows the same picture, so its planes are made once: Y is the luminance, and
    // the chroma planes are grey.
    byte[] chroma = new byte[(width / 2) * (height / 2)];
    Arrays.fill(chroma, (byte) 128);
    planes = new Image.Plane[] {plane(luminance, width), plane(chroma, width / 2), plane(chroma, width / 2)};
    for (UseCase useCase : useCases) {
      if (useCase instanceof ImageAnalysis) analysis = (ImageAnalysis) useCase;
    }
    camera.state.setValue(CameraState.create(CameraState.Type.OPEN));
    nextFrame();
    return camera;
  }

  public void unbindAll() {
    analysis = null;
    camera.state.postValue(CameraState.create(CameraState.Type.CLOSED));
  }

  private void see(String picture) {
    BufferedImage image;
    try {
      image = ImageIO.read(new File(picture));
    } catch (IOException error) {
      throw new IllegalArgumentException("The camera cannot see " + picture, error);
    }
    if (image == null) throw new IllegalArgumentException("The camera cannot see " + picture);
    width = image.getWidth();
    height = image.getHeight();
    luminance = new byte[width * height];
    for (int i = 0; i < luminance.length; i++) {
      int rgb = image.getRGB(i % width, i / width);
      luminance[i] = (byte) ((299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000);
    }
  }

  private static Image.Plane plane(byte[] data, int rowStride) {
    return new Image.Plane() {
      @Override public int getRowStride() { return rowStride; }
      @Override public int getPixelStride() { return 1; }
      @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data).asReadOnlyBuffer(); }
    };
  }

  private void nextFrame() {
    ImageAnalysis bound = analysis;
    main.postDelayed(() -> {
      if (bound != null && bound == analysis) bound.analyze(new Frame());
    }, 33);
  }

  private final class BackCamera implements Camera, CameraControl, CameraInfo {
    final MutableLiveData<CameraState> state = new MutableLiveData<>();
    final MutableLiveData<Integer> torch = new MutableLiveData<>(0);

    @Override public CameraControl getCameraControl() { return this; }
    @Override public CameraInfo getCameraInfo() { return this; }
    @Override public boolean hasFlashUnit() { return true; }
    @Override public LiveData<CameraState> getCameraState() { return state; }
    @Override public LiveData<Integer> getTorchState() { return torch; }

    @Override public ListenableFuture<Void> enableTorch(boolean on) {
      torch.postValue(on ? 1 : 0);
      return Futures.immediateFuture(null);
    }
  }

  /** One frame of the picture, closed once. */
  private final class Frame extends Image implements ImageProxy, ImageInfo {
    private boolean closed;

    Frame() { mIsImageValid = true; }

    @Override public Image getImage() { return this; }
    @Override public ImageInfo getImageInfo() { return this; }
    @Override public int getRotationDegrees() { return 0; }
    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }

    @Override public synchronized void close() {
      if (closed) return;
      closed = true;
      nextFrame();
    }
  }
}
