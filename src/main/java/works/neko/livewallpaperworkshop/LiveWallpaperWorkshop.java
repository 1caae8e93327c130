package works.neko.livewallpaperworkshop;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.WindowManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Live wallpaper service that renders the selected theme with OpenGL ES 2.0.
 */
public class LiveWallpaperWorkshop extends RendererWallpaperService implements GLSurfaceView.Renderer {
  /**
   * The scene exists from construction on, so update and draw never see a null backdrop.
   */
  public LiveWallpaperWorkshop() {
    backdrop = new WallpaperScene();
    backdrop.reload();
  }

  static SharedPreferences prefs;
  static NumberFormat numberFormat;

  /**
   * Locale.ENGLISH keeps '.' as the decimal separator on every device; text that cannot be parsed
   * yields 0.
   */
  private float parseFloat(String value) {
    if (numberFormat == null) {
      numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
    }
    try {
      Number num = numberFormat.parse(value);
      if (num != null) {
        return num.floatValue();
      }
    } catch (ParseException ex) {
    }
    return 0.0f;
  }

  /**
   * intValue truncates, so "2.9" gives 2.
   */
  private int parseInt(String value) {
    if (numberFormat == null) {
      numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
    }
    try {
      Number num = numberFormat.parse(value);
      if (num != null) {
        return num.intValue();
      }
    } catch (ParseException ex) {
    }
    return 0;
  }
  float screenWidth;
  float screenHeight;
  float viewLeft;
  float viewBottom;

  /**
   * Minimum milliseconds per frame; 0 leaves the frame rate uncapped.
   */
  int fpsLimitMs = 0;
  long lastFrameTime = 0;
  long fpsTimer = 0;
  int framesThisSecond = 0;
  int totalFrames = 0;
  int elapsedSeconds = 0;

  float[] viewMatrix = new float[16];
  float[] projectionMatrix = new float[16];
  float[] mvpMatrix = new float[16];
  
  IntroPhase phase = IntroPhase.INTRO;
  IntroPhase pendingPhase = IntroPhase.NONE;
  
  WallpaperScene backdrop = null;

  float scrollX = 0.0f;
  float tintRed = 0.0f;
  float tintGreen = 0.0f;
  float tintBlue = 0.0f;
  float parallaxX = 0.0f;
  float parallaxY = 0.0f;

  // screen rotation mode used to correct the tilt axes
  int rotationMode = 0;
  // swipe tracking
  float scrollDelta = 0.0f;
  float scrollPosition = 0.0f;
  
  /**
  * Updates the current phase and returns the flags
  * reported by the scene update.
  * @param elapsedMillis
  * @return flags from the scene update
  */
  public int updatePhase(long elapsedMillis) {
    int skipResult = 0;
    switch (phase) {
      case INTRO: // scene update
        skipResult |= backdrop.update(elapsedMillis);
        break;
    }
    return skipResult;
  }

  @Override
  public void onSwipeEnd() {
    scrollPosition += scrollDelta;
  }

  @Override
  public void onOffsetChanged(float xOffset) {
    // screen swipe layer position control
    scrollX = (xOffset - 0.5f) * -3.25f * Settings.horizontalFactor;
  }

  @Override
  public void onTilt(float tx, float ty, float tz) {
    // tilt axis correction for the screen rotation
    switch (rotationMode) {
      case 0:
        break;
      case 1:
        tx = -tx;
        break;
      case 2:
        tx = ty;
        break;
      case 3:
        tx = -ty;
        break;
      // rotationMode is set to 0..3 in onSurfaceChanged; any other value leaves parallaxX
      // unchanged.
      default:
        return;
    }
    parallaxX = tx * Settings.scale / 512.0f;
  }
  
  public void drawPhase(Context context) {
    switch (phase) {
      case INTRO: // scene rendering
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // While the gyroscope toggle is off, tilt parallax is cleared every frame.
        if (!Settings.gyroscope) {
          parallaxY = 0.0f;
          parallaxX = 0.0f;
        }
        // Swipe mode 2 discards the swipe offset every frame.
        if (Settings.swipeMode == 2) {
          // reset the swipe offset
          scrollX = 0.0f;
        }
        // The horizontal offset preference is scaled by the same 3.25 * horizontalFactor as swipe
        // offsets.
        backdrop.draw(scrollX + parallaxX + Settings.horizontalOffset * 3.25f * Settings.horizontalFactor,
          parallaxY, tintRed, tintGreen, tintBlue);
        break;
    }
    // A phase change takes effect after this frame is drawn, then textures for the new phase are
    // set up.
    if (pendingPhase != IntroPhase.NONE) { // phase handling
      phase = pendingPhase;
      pendingPhase = IntroPhase.NONE;
      applyPendingPhase(context);
    }
  }

  @Override
  public void onVisible() {
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    int fpsLimit = parseInt(prefs.getString("preferences_fps_limit", "0"));
    // set fps limit based on inclusive maximum value
    if (fpsLimit > 0) {
      // Integer division, e.g. a limit of 30 gives 33 ms per frame; 0 or a negative limit means no
      // cap.
      fpsLimitMs = 1000 / fpsLimit;
    } else { // no limit is also allowed
      fpsLimitMs = 0;
    }
    // theme file name
    Settings.filePath = prefs.getString("preferences_theme_name", "Jungle_by_Sam_Carter.zip");
    // rendering scale
    Settings.renderScale = parseFloat(prefs.getString("preferences_scale", "1.0"));
    // base offset
    Settings.baseOffset = parseInt(prefs.getString("preferences_base_offset", "0"));
    // horizontal offset
    Settings.horizontalOffset = parseFloat(prefs.getString("preferences_horizontal_offset", "0.0"));
    // horizontal factor
    Settings.horizontalFactor = parseFloat(prefs.getString("preferences_horizontal_factor", "1.0"));
    // screen toggle
    Settings.showScreen = prefs.getBoolean("preferences_is_screen", true);
    // particles toggle
    Settings.showParticles = prefs.getBoolean("preferences_is_particles", true);
    // characters toggle
    Settings.showCharacters = prefs.getBoolean("preferences_is_chars", true);
    // gyroscope toggle
    Settings.gyroscope = prefs.getBoolean("preferences_is_gyro", false);
    // integer scaling toggle
    Settings.integerScale = prefs.getBoolean("preferences_is_integer_scale", true);
    // alternative swipe mode
    Settings.swipeMode = parseInt(prefs.getString("preferences_is_alternative_swipe", "0"));
  }

  @Override
  public void onSwipeMove(float dx) {
    scrollDelta = dx;
    // Swipe distance is measured in screen widths and clamped to -1..1.
    float xOffset = (scrollPosition + dx) / screenWidth;
    // bound parallax position
    if (xOffset > 1.0f) {
      // Keeps scrollPosition + dx at exactly screenWidth, so reversing the swipe responds at once.
      scrollPosition = screenWidth - dx;
      xOffset = 1.0f;
    }
    if (xOffset < -1.0f) {
      scrollPosition = -screenWidth - scrollDelta;
      xOffset = -1.0f;
    }
    // Maps -1..1 to the same +-1.625 * horizontalFactor range that onOffsetChanged uses.
    scrollX = (((xOffset + 1.0f) / 2.0f) - 0.5f) * 3.25f * Settings.horizontalFactor;
  }

  public void applyPendingPhase(Context context) {
    // texture initialization per phase
    switch (phase) {
      case INTRO:
        backdrop.render(context, 0.0f, 0.0f, screenWidth, screenHeight);
        break;
    }
    // Resetting the clock keeps texture setup time out of the next frame delta.
    lastFrameTime = System.currentTimeMillis();
  }

  @Override
  GLSurfaceView.Renderer createRenderer() {
    return this;
  }

  /**
  * Obtains the current screen rotation via deprecated
  * method calls.
  * @return cardinal direction of screen rotation
  */
  public int getScreenRotation() {
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    switch (windowManager.getDefaultDisplay().getOrientation()) {
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 270;
      default:
        return 0;
    }
  }

  @Override
  public void onDrawFrame(GL10 unused) {
    // This starting delta is kept only when no previous frame time is recorded.
    long delta = 0;
    if (fpsLimitMs == 0) {
      delta = 16;
    } else {
      delta = 1000 / fpsLimitMs;
    }
    long nowTime = System.currentTimeMillis();
    if (lastFrameTime > 0) {
      delta = nowTime - lastFrameTime;
    }
    lastFrameTime = nowTime;
    // capped fps period
    if (fpsLimitMs != 0 && delta < fpsLimitMs) {
      long wait = fpsLimitMs - delta;
      try {
        Thread.sleep(wait);
        delta = fpsLimitMs;
        lastFrameTime += wait;
      } catch (InterruptedException e) {
      }
    }
    fpsTimer += delta;
    // count frames per second
    if (fpsTimer > 1000) {
      totalFrames += framesThisSecond;
      ++elapsedSeconds;
      fpsTimer = 0;
      framesThisSecond = 1;
    } else {
      ++framesThisSecond;
    }
    // When the update reports a frame skip flag, timing restarts so that update time is not
    // counted in the next delta.
    if ((updatePhase(delta) & Settings.frameSkip) > 0) {
      lastFrameTime = System.currentTimeMillis(); // restart frame timing
    }
    drawPhase(this);
  }

  @Override
  public void onSurfaceChanged(GL10 unused, int width, int height) {
    screenWidth = width;
    screenHeight = height;
    // Integer division, so an odd width of 1081 gives -540.
    viewLeft = -width / 2;
    viewBottom = -height / 2;
    // tilt axis mapping for the current rotation
    float orientationProductScale;
    int screenRotation = getScreenRotation();
    if (screenWidth < screenHeight) { // portrait
      switch (screenRotation) {
        case 0:
        case 90:
          rotationMode = 0;
          break;
        case 180:
        case 270:
          rotationMode = 1;
          break;
      }
      orientationProductScale = 10.0f;
    } else if (screenWidth > screenHeight) { // landscape
      switch (screenRotation) {
        case 0:
        case 90:
          rotationMode = 2;
          break;
        case 180:
        case 270:
          rotationMode = 3;
          break;
      }
      orientationProductScale = 16.0f;
    } else { // square screen
      rotationMode = 0;
      orientationProductScale = 10.0f;
    }
    // scaling to uniform pixel size
    GLES20.glViewport(0, 0, width, height);
    float desiredScale = 0.0f;
    // integer factor scaling
    if (Settings.integerScale) {
      // Worked example: portrait, width 1080, renderScale 1 gives 1080*85/16000 = 5.74, rounded to 6;
      // the result is never below 1.
      desiredScale = Math.round(Settings.renderScale * 85 * screenWidth / (100 * orientationProductScale * 16));
      if (desiredScale < 1) {
        desiredScale = 1;
      }
    } else { // default scaling
      desiredScale = Settings.renderScale * 85 * screenWidth / (100 * orientationProductScale * 16);
    }
    Settings.scale = desiredScale;
    // generate base matrix structure
    Matrix.orthoM(projectionMatrix, 0, viewLeft, -viewLeft, -viewBottom, viewBottom, 1f, 2048f);
    // create a view matrix from the origin/0,0 coordinate
    Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 128.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    // query the maximum texture size
    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, Settings.maxTextureSize, 0);
    SpriteHelper.setViewport(viewLeft, viewBottom, screenWidth, screenHeight, mvpMatrix);
    // Runs after the viewport and matrices are set, so scene setup sees the new screen size.
    applyPendingPhase(this);
  }

  @Override
  public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    // GL_ONE with ONE_MINUS_SRC_ALPHA blends premultiplied-alpha colors.
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    // Recreated for each new GL context, since GL objects from a previous context are no longer
    // valid.
    SpriteHelper.renderer = new SpriteRenderer(this);
  }
}
