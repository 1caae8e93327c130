/*
 * Tests what Launcher does on start under each permission and wallpaper state, and which themes
 * Preferences offers. With write permission granted and this wallpaper not yet set, Launcher
 * copies the sample themes into LiveWallpaperMaker, records sample_version 4 and opens the live
 * wallpaper preview for this service. A second launch does not copy again. Without the permission,
 * or when this wallpaper is already set, Launcher opens Preferences instead. Every launch finishes
 * the Launcher activity itself.
 */
package works.neko.livewallpaperworkshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
  final Application app = RuntimeEnvironment.getApplication();
  final File folder = new File(Environment.getExternalStorageDirectory(), "LiveWallpaperMaker");
  final ComponentName wallpaper = new ComponentName(app, LiveWallpaperWorkshop.class);

  Intent launch() {
    // setup runs create, start and resume, so the activity has made its choice by the time it is
    // checked.
    ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
    assertTrue(launcher.get().isFinishing());
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void grantedCopiesSamplesOnceAndOpensPreview() {
    shadowOf(app).grantPermissions(WRITE);
    Intent preview = launch();
    // Nine entries are copied, and the default theme zip is not empty.
    assertEquals(9, folder.list().length);
    File jungle = new File(folder, "Jungle_by_Sam_Carter.zip");
    assertTrue(jungle.length() > 0);
    assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("sample_version", 0));
    assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
    assertEquals(wallpaper, preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

    // The deleted sample is not restored, so the samples are copied only once.
    jungle.delete();
    launch();
    assertFalse(jungle.exists());
  }

  @Test
  public void deniedOrAlreadyTheWallpaperOpensPreferences() {
    shadowOf(app).denyPermissions(WRITE);
    assertEquals(Preferences.class.getName(), launch().getComponent().getClassName());
    // When writing is denied, Launcher creates no folder.
    assertFalse(folder.exists());

    shadowOf(app).grantPermissions(WRITE);
    shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
    WallpaperManager manager = WallpaperManager.getInstance(app);
    // With this service now the current wallpaper, Launcher opens Preferences even though writing
    // is allowed.
    manager.setWallpaperComponent(wallpaper);
    assertEquals(Preferences.class.getName(), launch().getComponent().getClassName());
  }

  @Test
  public void preferencesOfferTheThemesFound() {
    ListPreference themes = (ListPreference) Robolectric.buildActivity(Preferences.class).setup().get()
        .findPreference("preferences_theme_name");
    // There is no folder yet, so the list is empty rather than failing.
    assertEquals(0, themes.getEntries().length);

    // b.zip is made as a directory; only names are listed, so it still appears, sorted after a.
    new File(folder, "b.zip").mkdirs();
    new File(folder, "a").mkdirs();
    Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
    themes = (ListPreference) preferences.findPreference("preferences_theme_name");
    assertArrayEquals(new CharSequence[] {"a", "b.zip"}, themes.getEntryValues());
    // Every key WallpaperExample can set must exist on the settings screen.
    for (String key : WallpaperExample.KEYS) {
      assertNotNull(key, preferences.findPreference(key));
    }
  }
}
