/*
 * Ties an OpenGL ES 2.0 renderer and input to a live wallpaper engine. Each engine wraps a
 * GLSurfaceView whose holder is the engine's own surface, so the renderer from createRenderer
 * draws on the wallpaper. onCreate must run before any visibility change, because it sets the view
 * and the sensor manager. Becoming visible calls onVisible first, then resumes rendering and
 * registers for the accelerometer only if Settings.gyroscope is on; hiding unregisters and pauses.
 * Page offsets reach the subclass only in swipe mode 0 and touch drags only in mode 1, so any
 * other mode ignores both.
 */
package works.neko.livewallpaperworkshop;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Wallpaper service whose engine draws with an OpenGL ES 2.0 renderer on the wallpaper's surface
 * and hands visibility, scrolling, touch swipes and tilt on to the subclass.
 */
public abstract class RendererWallpaperService extends WallpaperService {
  abstract GLSurfaceView.Renderer createRenderer();

  /**
   * Called each time the wallpaper becomes visible, before rendering resumes.
   */
  public abstract void onVisible();

  /**
   * Receives the home screen's horizontal offset, e.g. 0.75 on the fourth of five pages.
   */
  public abstract void onOffsetChanged(float xOffset);

  /**
   * dx is measured from where the finger went down, not from the previous move.
   */
  public abstract void onSwipeMove(float dx);

  public abstract void onSwipeEnd();

  /**
   * Receives the accelerometer's x, y and z values in that order.
   */
  public abstract void onTilt(float tx, float ty, float tz);

  @Override
  public Engine onCreateEngine() {
    return new RendererEngine();
  }

  class RendererEngine extends Engine implements SensorEventListener {
    /**
     * A GLSurfaceView that renders into the engine's surface instead of a window's.
     */
    class WallpaperSurfaceView extends GLSurfaceView {
      WallpaperSurfaceView() {
        super(RendererWallpaperService.this);
      }

      @Override
      public SurfaceHolder getHolder() {
        return getSurfaceHolder();
      }

      /**
       * Stops the GL thread.
       */
      void destroy() {
        super.onDetachedFromWindow();
      }
    }

    WallpaperSurfaceView surfaceView;
    SensorManager sensorManager;
    // where the finger went down, for the touch swipe
    float touchStartX;

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
      surfaceView = new WallpaperSurfaceView();
      // Must precede setRenderer so the GL thread asks for an ES 2.0 context.
      surfaceView.setEGLContextClientVersion(2);
      surfaceView.setRenderer(createRenderer());
      // Without this the engine gets no onTouchEvent calls.
      setTouchEventsEnabled(true);
      sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
      super.onVisibilityChanged(visible);
      if (visible) {
        // onVisible runs first, so the Settings.gyroscope check below reflects the current
        // preferences.
        onVisible();
        surfaceView.onResume();
        // On a device without an accelerometer, no tilt is ever sent.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (Settings.gyroscope && accelerometer != null) {
          sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
      } else {
        // Hiding stops tilt events, as EngineTest checks, and pauses the GL thread.
        sensorManager.unregisterListener(this);
        surfaceView.onPause();
      }
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
        int xPixelOffset, int yPixelOffset) {
      // swipe mode 0 follows the home screen pages
      if (Settings.swipeMode == 0) {
        onOffsetChanged(xOffset);
      }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
      // 1 is the touch swipe
      if (Settings.swipeMode == 1) {
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            touchStartX = event.getX();
            break;
          case MotionEvent.ACTION_MOVE:
            // E.g. a down at 800 followed by moves to 700 and 500 passes -100 and then -300.
            onSwipeMove(event.getX() - touchStartX);
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            // A cancel ends the swipe the same way as lifting the finger.
            onSwipeEnd();
            break;
        }
      }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      onTilt(event.values[0], event.values[1], event.values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
      // The listener is removed before the GL thread stops and before the engine is torn down.
      sensorManager.unregisterListener(this);
      surfaceView.destroy();
      super.onDestroy();
    }
  }
}
