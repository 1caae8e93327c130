package works.neko.livewallpaperworkshop;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles activity launching and the initial storage permission
 * check. Chooses what to do next based on permissions and if
 * this application was selected as the wallpaper source.
 */
public class Launcher extends Activity {
  // persistent preference storage
  static SharedPreferences preferences;
  /**
   * Shared with copySampleWallpapers, so onCreate must assign both fields before the permission
   * check.
   */
  static SharedPreferences.Editor editor;
  
  /**
  * Copies a resource to the application working directory.
  * @param id
  * @param fileName
  */
  private void copyRawResource(int id, String fileName) {
    // Written under the LiveWallpaperMaker folder at the external storage root, which
    // copySampleWallpapers creates first.
    String filePath = Environment.getExternalStorageDirectory().getPath() + "/LiveWallpaperMaker/" + fileName;
    File outFile = new File(filePath);
    // An existing file is replaced, never appended to.
    if (outFile.exists()) {
      outFile.delete();
    }
    byte buffer[] = new byte[8192];
    int length = 0;
    try (InputStream inputStream = getResources().openRawResource(id);
         FileOutputStream outputStream = new FileOutputStream(outFile)) {
      // read returns -1 at end of stream, which ends the loop.
      while ((length = inputStream.read(buffer)) > 0) {
        outputStream.write(buffer, 0, length);
      }
    } catch (IOException e) {
      // skip any copy problems
    }
  }
  
  /**
  * Checks write access to external storage. When access is
  * granted, the sample wallpapers are copied.
  * @return true if the permission is denied.
  */
  private boolean ensureStoragePermission() {
    // Copying happens only when the permission is not denied; true means the caller must send the
    // user elsewhere.
    int permissionState = checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionState == PackageManager.PERMISSION_DENIED) {
      return true;
    }
    copySampleWallpapers();
    return false;
  }
  
  /**
  * Unpack samples to the asset loading folder if they are
  * not already there.
  */
  private void copySampleWallpapers() {
    // Samples are copied only while the stored version is below 4; a missing key reads 0, so the
    // first run always copies. Raise both numbers together to copy them again.
    if (preferences.getInt("sample_version", 0) < 4) {
      // FileOutputStream does not create parent folders, so this must run before any copy.
      new File(Environment.getExternalStorageDirectory().getPath() +
                "/LiveWallpaperMaker/").mkdirs();
      copyRawResource(R.raw.jungle, "Jungle_by_Sam_Carter.zip");
      copyRawResource(R.raw.cyber, "Cyberpunk_Street_by_Alex_Morgan.zip");
      copyRawResource(R.raw.gothic, "Gothic_Town_by_Alex_Morgan.zip");
      copyRawResource(R.raw.glacial, "Glacial_Mountains_by_Robin_Hale.zip");
      copyRawResource(R.raw.grassy, "Grassy_Mountains_by_Robin_Hale.zip");
      copyRawResource(R.raw.underwater, "Underwater_Diving_by_Alex_Morgan.zip");
      copyRawResource(R.raw.deeplands, "Light_Fairytale_Deeplands_by_sample_studio.zip");
      copyRawResource(R.raw.plain, "Light_Fairytale_Green_Plain_by_sample_studio.zip");
      copyRawResource(R.raw.citynight, "Super_Night_Riders_CG_City_Night_by_sample_studio.zip");
      editor.putInt("sample_version", 4);
      // commit writes synchronously, so the version is stored before the activity finishes.
      editor.commit();
    }
  }
  
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    editor = preferences.edit();
    
    // check read/write access
    boolean permissionDenied = ensureStoragePermission();

    Intent intent;
    if (permissionDenied) {
      // permissions are not granted so direct the user to preferences
      intent = new Intent(this, Preferences.class);
      startActivity(intent);
    } else {
      ComponentName component = new ComponentName(this, LiveWallpaperWorkshop.class);
      boolean isWallpaper = false;
      WallpaperManager wm = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
      // check if this app is the current live wallpaper
      WallpaperInfo wallpaperInfo = wm.getWallpaperInfo();
      if (wallpaperInfo != null) {
        ComponentName wallpaperComp = wallpaperInfo.getComponent(); 
        if (wallpaperComp.equals(component)) {
          isWallpaper = true;
        }
      }
      if (isWallpaper) { // open from home screen selection.
            intent = new Intent(this, Preferences.class);
        startActivity(intent);
      } else { // set wallpaper selection dialog
        // The preview intent with a component extra is used from Jelly Bean on; older devices get
        // the generic live wallpaper chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          try {
            // open the live wallpaper preview for this service
            intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
            new ComponentName(this, LiveWallpaperWorkshop.class));
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            // handle case where the Intent is received but no activity found
          }
        } else { // old phones
          try {
            intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            // handle case where the Intent is received but no activity found
          }
        }
      }
    }
    // Runs after every branch, so this activity never stays on the back stack.
    finish(); // proceed to wallpaper and finish itself no matter what
  }
}
