/*
 * Drives the whole app in one Robolectric test and prints each stage instead of asserting.
 * Launcher runs first and copies the sample themes. An optional theme folder or file is then
 * copied in, settings given as system properties are committed, and Preferences is opened to list
 * the theme choices. Next the wallpaper engine is created and made visible so it reads the
 * settings, and the renderer's surface and draw callbacks are called directly. Page offsets, a
 * touch drag and an accelerometer event are then sent before the engine is destroyed. Last, the
 * billing calls go through InAppBillingService.Stub.asInterface and the bundles and codes that
 * come back are printed.
 */
package works.neko.livewallpaperworkshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import billing.ipc.InAppBillingService;
import billing.ipc.StoreBillingStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: runs the app under Robolectric as Android would, playing the GL thread's part, and
 * prints what it did. Run with: mvn -q test -Dtest=WallpaperExample [-Dtheme=PATH] [-DKEY=VALUE]
 * where KEY is any of the settings keys (e.g. -Dpreferences_is_alternative_swipe=1).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperExample {
  /**
   * Every key that may be written from a system property. LauncherTest checks that each one has a
   * preference on the settings screen, so a key added here needs one there too.
   */
  static final String[] KEYS = {"preferences_fps_limit", "preferences_theme_name", "preferences_scale",
      "preferences_base_offset", "preferences_horizontal_offset", "preferences_horizontal_factor",
      "preferences_is_screen", "preferences_is_particles", "preferences_is_chars", "preferences_is_gyro",
      "preferences_is_integer_scale", "preferences_is_alternative_swipe"};

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File folder = new File(Environment.getExternalStorageDirectory(), "LiveWallpaperMaker");
    // The permission is granted before Launcher runs, because LauncherTest shows that without it
    // Launcher opens Preferences and creates no folder.
    shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    Robolectric.buildActivity(Launcher.class).setup();
    // File.list gives no fixed order, so the names are sorted to make the output repeatable.
    System.out.println("Launcher copied: " + Arrays.toString(sorted(folder.list())));
    System.out.println("Launcher started: " + shadowOf(app).getNextStartedActivity());

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    SharedPreferences.Editor editor = prefs.edit();
    String theme = System.getProperty("theme");
    if (theme != null) {
      Path source = new File(theme).getAbsoluteFile().toPath();
      Path target = folder.toPath().resolve(source.getFileName());
      // Files.walk yields the source first and each directory before its contents, so Files.copy
      // creates every directory before files are copied into it. The source itself relativizes to
      // an empty path and lands on target. A plain file such as a .zip yields only itself.
      // Files.copy throws if a target entry already exists, for example a theme named like a
      // copied sample.
      try (Stream<Path> files = Files.walk(source)) {
        for (Path file : (Iterable<Path>) files::iterator) {
          Files.copy(file, target.resolve(source.relativize(file).toString()));
        }
      }
      // Only the name is stored, the same form the theme list offers and loadSprites appends to
      // the LiveWallpaperMaker path.
      editor.putString("preferences_theme_name", target.getFileName().toString());
    }
    for (String key : KEYS) {
      String value = System.getProperty(key);
      // Switches such as preferences_is_gyro are stored as booleans through Boolean.parseBoolean,
      // so only "true" in any case gives true and "1" gives false.
      // preferences_is_alternative_swipe holds the swipe mode, so it stays a string, e.g. "1" for
      // the touch swipe.
      if (value != null && key.startsWith("preferences_is_") && !key.endsWith("swipe")) {
        editor.putBoolean(key, Boolean.parseBoolean(value));
      } else if (value != null) {
        editor.putString(key, value);
      }
    }
    // commit writes synchronously, so the settings are in place before the engine reads them.
    editor.commit();

    // Built after the copies, so the choices include the samples and any theme copied above.
    ListPreference themes = (ListPreference) Robolectric.buildActivity(Preferences.class).setup().get()
        .findPreference("preferences_theme_name");
    System.out.println("Preferences theme choices: " + Arrays.toString(themes.getEntries()));

    LiveWallpaperWorkshop service = Robolectric.setupService(LiveWallpaperWorkshop.class);
    WallpaperService.Engine engine = service.onCreateEngine();
    engine.onCreate(engine.getSurfaceHolder());
    // Becoming visible calls onVisible, which reads the committed settings into Settings and
    // fpsLimitMs, as the print below shows.
    engine.onVisibilityChanged(true);
    System.out.println("Settings read: theme " + Settings.filePath + ", fps limit " + service.fpsLimitMs
        + " ms, swipe mode " + Settings.swipeMode + ", gyroscope " + Settings.gyroscope);
    // the GL thread's part
    service.onSurfaceCreated(null, null);
    // The renderer callbacks take null for the GL interface and config and run on this thread with
    // a 1080 by 1920 surface; backdrop is read only after them.
    service.onSurfaceChanged(null, 1080, 1920);
    WallpaperScene scene = service.backdrop;
    System.out.println("Pixel scale " + Settings.scale + ", world width " + scene.designWidth * Settings.scale);
    System.out.println("Layers: floor " + layer(scene.floorName, scene.floorTexture) + ", ceiling "
        + layer(scene.ceilingName, scene.ceilingTexture) + ", background "
        + layer(scene.backgroundName, scene.backgroundTexture) + ", screen " + layer(scene.screenName, scene.screenTexture));
    for (int frame = 1; frame <= 3; frame++) {
      // The pause gives each onDrawFrame real elapsed time, so time-based frame steps and fades
      // change between prints.
      Thread.sleep(150);
      service.onDrawFrame(null);
      System.out.println("After frame " + frame + ":");
      print("back sprite", scene.backSprites);
      print("front sprite", scene.frontSprites);
      for (ParticleSwarm c : scene.characters) {
        System.out.println("  character " + c.filePrefix + " (" + c.type + ", "
            + (int) c.sprites[0].width + "x" + (int) c.sprites[0].height + "): "
            + points(c.xPositions, c.yPositions));
      }
      print("back particle", scene.backParticles);
      print("front particle", scene.frontParticles);
    }

    // Only swipe mode 0 passes page offsets on; with another mode set by property, scrollX is left
    // as it was.
    engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, 0, 0);
    System.out.println("Home screen offset 0.75: scrollX " + service.scrollX);
    // Settings are read only when the engine becomes visible, so the new swipe mode and gyroscope
    // take effect after the hide and show below. The accelerometer is added first so that the show
    // finds it and registers the engine.
    editor.putString("preferences_is_alternative_swipe", "1").putBoolean("preferences_is_gyro", true).commit();
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    engine.onVisibilityChanged(false);
    engine.onVisibilityChanged(true);
    long now = SystemClock.uptimeMillis();
    // In swipe mode 1 the engine records x 800 on down, passes a drag of -300 px on move, and ends
    // the swipe on up.
    engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 800, 900, 0));
    engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 500, 900, 0));
    engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 500, 900, 0));
    System.out.println("Touch drag 300 px left: scrollX " + service.scrollX);
    // The event reaches the engine only because the gyroscope setting is on and the listener was
    // registered on the last show; x 2.5 is passed on as the tilt.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        .setValues(new float[] {2.5f, 9.0f, 1.0f}).build());
    System.out.println("Accelerometer x 2.5: parallaxX " + service.parallaxX);
    // Unregisters the sensor listener and stops the GL thread.
    engine.onDestroy();
    System.out.println("Engine destroyed, GL thread stopped");

    // The store object is wrapped by Stub.asInterface and every call goes through the
    // InAppBillingService interface. InAppBillingServiceTest records the codes these calls give,
    // such as 8 for consuming an item not owned.
    StoreBillingStandIn store = new StoreBillingStandIn();
    InAppBillingService billing = InAppBillingService.Stub.asInterface(store);
    String name = app.getPackageName();
    System.out.println("Billing supported (3, inapp): " + billing.isBillingSupported(3, name, "inapp"));
    Bundle buy = billing.getBuyIntent(3, name, "premium", "inapp", "");
    Bundle details = billing.getSkuDetails(3, name, List.of("premium"), "inapp", "", "");
    System.out.println("Buy intent: response " + buy.getInt("RESPONSE_CODE") + ", intent " + buy.get("BUY_INTENT"));
    System.out.println("Sku details: response " + details.getInt("RESPONSE_CODE")
        + ", details " + details.getStringArrayList("DETAILS_LIST"));
    System.out.println("Consume unowned: " + billing.consumePurchase(3, name, "premium"));
  }

  /**
   * Sorts in place and returns the same array.
   */
  static String[] sorted(String[] names) {
    Arrays.sort(names);
    return names;
  }

  /**
   * A null texture prints as none; width and height are truncated to int.
   */
  static String layer(String name, Texture texture) {
    return texture == null ? "none" : name + " " + (int) texture.width + "x" + (int) texture.height;
  }

  /**
   * ys must be at least as long as xs; each point prints with one decimal.
   */
  static String points(float[] xs, float[] ys) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < xs.length; i++) {
      text.append(String.format(" (%.1f, %.1f)", xs[i], ys[i]));
    }
    return text.toString();
  }

  /**
   * A SpriteGrid prints its frame indices, and anything else is cast to ParticleGrid and prints
   * its fades. The size shown is the first cell's, so each grid needs at least one cell.
   */
  static void print(String kind, List<?> grids) {
    for (Object grid : grids) {
      if (grid instanceof SpriteGrid) {
        SpriteGrid s = (SpriteGrid) grid;
        System.out.println("  " + kind + " " + s.baseName + " (" + (int) s.grid[0][0].width + "x"
            + (int) s.grid[0][0].height + "): frames " + Arrays.toString(s.frameIndices) + points(s.xPositions, s.yPositions));
      } else {
        ParticleGrid s = (ParticleGrid) grid;
        System.out.println("  " + kind + " " + s.baseName + " (" + (int) s.cells[0][0].width + "x"
            + (int) s.cells[0][0].height + "): fades " + Arrays.toString(s.fades) + points(s.xPositions, s.yPositions));
      }
    }
  }
}
