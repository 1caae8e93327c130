/*
 * Tests how the wallpaper engine turns settings, page offsets, touch drags and accelerometer
 * events into the service's fields. Each show commits the swipe and gyroscope settings, creates a
 * new engine and makes it visible so that onVisible reads them. Within a test the service stays
 * the same across shows, and so does its scrollX. screenWidth is fixed at 1000 px so drag lengths
 * map to known scroll values.
 */
package works.neko.livewallpaperworkshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  LiveWallpaperWorkshop service;
  SharedPreferences prefs;
  SensorManager manager;
  ShadowSensorManager sensors;
  WallpaperService.Engine engine;

  @Before
  public void setUp() {
    service = Robolectric.setupService(LiveWallpaperWorkshop.class);
    prefs = PreferenceManager.getDefaultSharedPreferences(service);
    manager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
    sensors = shadowOf(manager);
    // Added before any show so the accelerometer exists when the engine registers.
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    service.screenWidth = 1000;
  }

  void show(String swipe, boolean gyro) {
    prefs.edit().putString("preferences_is_alternative_swipe", swipe).putBoolean("preferences_is_gyro", gyro).commit();
    engine = service.onCreateEngine();
    engine.onCreate(engine.getSurfaceHolder());
    engine.onVisibilityChanged(true);
  }

  /**
   * One move only, so the drag passed on is to minus from.
   */
  void drag(float from, float to) {
    engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 500, 0));
    engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 500, 0));
    engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 500, 0));
  }

  void tilt(float x) {
    // Only x varies; y 4 and z 0 stay fixed.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 4, 0}).build());
  }

  @Test
  public void visibleReadsTheSettings() {
    prefs.edit().putString("preferences_fps_limit", "30").putString("preferences_theme_name", "mine")
        .putString("preferences_scale", "1.5").putString("preferences_base_offset", "7")
        .putString("preferences_horizontal_offset", "0.25").putString("preferences_horizontal_factor", "2")
        .putBoolean("preferences_is_screen", false).putBoolean("preferences_is_particles", false)
        .putBoolean("preferences_is_chars", false).putBoolean("preferences_is_integer_scale", false).commit();
    show("2", true);
    // A limit of 30 frames per second becomes 1000 / 30 = 33 ms by integer division.
    assertEquals(33, service.fpsLimitMs);
    assertEquals("mine", Settings.filePath);
    assertEquals(1.5f, Settings.renderScale, 0);
    assertEquals(7, Settings.baseOffset);
    assertEquals(0.25f, Settings.horizontalOffset, 0);
    assertEquals(2f, Settings.horizontalFactor, 0);
    assertFalse(Settings.showScreen || Settings.showParticles || Settings.showCharacters || Settings.integerScale);
    assertTrue(Settings.gyroscope);
    assertEquals(2, Settings.swipeMode);

    // With every key removed, the next show falls back to the defaults: no frame limit, the
    // default theme zip, every switch on except the gyroscope, and swipe mode 0.
    prefs.edit().clear().commit();
    engine.onVisibilityChanged(false);
    engine.onVisibilityChanged(true);
    assertEquals(0, service.fpsLimitMs);
    assertEquals("Jungle_by_Sam_Carter.zip", Settings.filePath);
    assertTrue(Settings.showScreen && Settings.showParticles && Settings.showCharacters && Settings.integerScale);
    assertFalse(Settings.gyroscope);
    assertEquals(0, Settings.swipeMode);
  }

  @Test
  public void eachSwipeSettingScrollsOnlyItsOwnWay() {
    show("0", false);
    // Mode 0 ignores the drag and follows the offset, and offset 1 gives -1.625.
    drag(800, 500);
    assertEquals(0f, service.scrollX, 0);
    engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
    assertEquals(-1.625f, service.scrollX, 1e-6);

    show("1", false);
    // Mode 1 ignores the offset, so scrollX keeps -1.625 from before; a 500 px drag left then
    // gives -0.8125 and scrollPosition -500.
    engine.onOffsetsChanged(0f, 0, 0.25f, 0, 0, 0);
    assertEquals(-1.625f, service.scrollX, 1e-6);
    drag(800, 300);
    assertEquals(-0.8125f, service.scrollX, 1e-6);
    assertEquals(-500f, service.scrollPosition, 0);

    show("2", false);
    // Mode 2 ignores both, leaving the last value.
    engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
    drag(100, 900);
    assertEquals(-0.8125f, service.scrollX, 1e-6);
  }

  @Test
  public void swipeClampsAtOneScreenWidthEachWay() {
    // A 1500 px swipe is held at one 1000 px screen width, which is scrollX 1.625. After
    // onSwipeEnd, a 3000 px swipe the other way is held at -1.625.
    service.onSwipeMove(1500);
    assertEquals(1.625f, service.scrollX, 1e-6);
    service.onSwipeMove(1400);
    assertEquals(1.4625f, service.scrollX, 1e-6);
    service.onSwipeEnd();
    service.onSwipeMove(-3000);
    assertEquals(-1.625f, service.scrollX, 1e-6);
    assertEquals(2000f, service.scrollPosition, 0);
  }

  @Test
  public void accelerometerTiltsOnlyWithTheGyroscopeSetting() {
    // Scale 4 and a tilt of x 3 give 3 * 4 / 512 in parallaxX.
    Settings.scale = 4;
    show("0", false);
    // With the gyroscope setting off no listener is registered, so the tilt is ignored.
    tilt(3);
    assertEquals(0f, service.parallaxX, 0);

    show("0", true);
    tilt(3);
    assertEquals(3 * 4 / 512f, service.parallaxX, 1e-6);
    engine.onVisibilityChanged(false);
    // Once hidden the listener is gone, so parallaxX keeps the earlier value.
    tilt(5);
    assertEquals(3 * 4 / 512f, service.parallaxX, 1e-6);
  }

  @Test
  public void tiltAxesFollowTheRotationMode() {
    // Scale 512 makes the factor scale / 512 equal 1, so parallaxX is the chosen axis itself: mode
    // 0 takes x, 1 minus x, 2 y, 3 minus y.
    Settings.scale = 512;
    float[] expected = {2, -2, 3, -3, -3}; // any other mode keeps the last value
    for (int mode = 0; mode < 5; mode++) {
      service.rotationMode = mode;
      service.onTilt(2, 3, 9);
      assertEquals("mode " + mode, expected[mode], service.parallaxX, 0);
    }
  }
}
