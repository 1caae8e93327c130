/*
 * Builds the settings screen from R.xml.preferences, then fills the theme list from the
 * LiveWallpaperMaker folder on external storage.
 */
package works.neko.livewallpaperworkshop;

import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.io.File;
import java.util.Arrays;

/**
 * Settings screen for the keys that LiveWallpaperWorkshop.onVisible reads. The theme choices are
 * the folders and .zip files found under LiveWallpaperMaker on external storage.
 */
public class Preferences extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    addPreferencesFromResource(R.xml.preferences);
    String[] themes = new File(Environment.getExternalStorageDirectory().getPath() + "/LiveWallpaperMaker/").list();
    // an unreadable or missing folder lists no themes
    if (themes == null) {
      themes = new String[0];
    }
    // E.g. a folder a and a b.zip list as a then b.zip.
    Arrays.sort(themes);
    ListPreference theme = (ListPreference) findPreference("preferences_theme_name");
    // Shown names equal stored values, so the chosen name is exactly what gets joined to the
    // folder path when loading.
    theme.setEntries(themes);
    theme.setEntryValues(themes);
  }
}
