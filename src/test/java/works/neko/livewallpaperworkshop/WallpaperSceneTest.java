/*
 * Drives the wallpaper end to end under Robolectric: setUp launches Launcher so the sample themes
 * land in the LiveWallpaperMaker folder on external storage, then starts and shows the
 * LiveWallpaperWorkshop service. Tests point the static Settings.filePath at a zip or folder
 * there, build a WallpaperScene, call reload or render and read the parsed layers, sprites,
 * particles and characters back. Others go through the service's surface and frame callbacks,
 * passing null for GL arguments, to check the pixel scale, per-frame movement, the frame-rate wait
 * and the order of texture binds.
 */
package works.neko.livewallpaperworkshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSceneTest {
  static final String JUNGLE = "Jungle_by_Sam_Carter.zip";
  final File folder = new File(Environment.getExternalStorageDirectory(), "LiveWallpaperMaker");
  LiveWallpaperWorkshop service;

  @Before
  public void setUp() {
    // the samples arrive as the app icon brings them
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    Robolectric.buildActivity(Launcher.class).setup();
    service = Robolectric.setupService(LiveWallpaperWorkshop.class);
    service.onVisible();
    // Makes the first render load the theme even when an earlier test left the same file path and
    // settings.
    Settings.forceReload = true;
  }

  /** The jungle sample unpacked into a folder, with a theme.txt of the test's own. */
  void writeFolderTheme(String name, String themeText) throws Exception {
    File theme = new File(folder, name);
    theme.mkdirs();
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder, JUNGLE)))) {
      // Entries go straight into the theme folder with no subfolders created, and Files.copy fails
      // on a file that already exists.
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        Files.copy(zip, new File(theme, entry.getName()).toPath());
      }
    }
    // Files.write replaces any theme.txt copied from the sample.
    Files.write(new File(theme, "theme.txt").toPath(), themeText.getBytes("UTF-8"));
  }

  @Test
  public void zipThemeGivesEveryLayerAndList() {
    Settings.filePath = JUNGLE;
    WallpaperScene scene = new WallpaperScene();
    scene.reload();
    assertArrayEquals(new String[] {"floor", "ceiling", "background", "screen"},
        new String[] {scene.floorName, scene.ceilingName, scene.backgroundName, scene.screenName});
    assertEquals(12f, scene.floorOffset, 0);
    SpriteGrid tree = scene.backSprites.get(0), cloud = scene.backSprites.get(1), bush = scene.frontSprites.get(0);
    assertArrayEquals(new int[] {2, 2, 3, 2, 3, 250, -1}, new int[] {tree.rows, tree.columns, tree.itemCount,
        tree.xSeparationMin, tree.xSeparationMax, tree.frameInterval, tree.yDirection});
    assertEquals(40f, tree.scrollFactor, 0);
    assertEquals("top", cloud.tag);
    assertEquals(1, cloud.yDirection);
    assertEquals(3, cloud.ySeparationMax);
    assertEquals(0.02f, cloud.scrollSpeed, 0);
    assertTrue(bush.centered && !tree.centered);
    ParticleGrid firefly = scene.backParticles.get(0), leaf = scene.frontParticles.get(0);
    assertArrayEquals(new float[] {2, 6, 2, 0.005f, -0.004f, 250},
        new float[] {firefly.columns, firefly.spriteCount, firefly.scrollFactor, firefly.scrollSpeed, firefly.verticalSpeed, firefly.frameInterval}, 0);
    assertEquals("leaf", leaf.baseName);
    assertEquals(3, scene.characters.size());
    ParticleSwarm boar = scene.characters.get(2);
    assertArrayEquals(new String[] {"floor", "sine", "between", "tree"}, new String[] {scene.characters.get(0).type,
        scene.characters.get(1).type, boar.type, boar.between});
    assertEquals(0.02f, boar.speedScale, 0);
  }

  @Test
  public void folderThemeSkipsCommentsAndBlanksAndStopsAtX() throws Exception {
    // The lines check skipping of a comment and a blank line, trimming of padding, CRLF endings,
    // and the x line, after which add_sprite is never read.
    writeFolderTheme("mine", "# comment\r\n\r\nfloor name:floor\r\n  background name:background  \r\n"
        + "add_particle name:leaf ext:png layer:front filter:linear\r\nx\r\nadd_sprite name:tree\r\n");
    Settings.filePath = "mine";
    WallpaperScene scene = new WallpaperScene();
    scene.reload();
    assertEquals("floor", scene.floorName);
    // Without a ycollider key the offset is 80; the jungle theme gives 12 and an empty value gives
    // 0.
    assertEquals(80f, scene.floorOffset, 0);
    assertEquals("background", scene.backgroundName);
    assertNull(scene.ceilingTexture);
    assertTrue(scene.backSprites.isEmpty() && scene.backParticles.isEmpty());
    assertEquals(TextureFilter.LINEAR, scene.frontParticles.get(0).filterMode);

    scene.render(service, 0, 0, 1080, 1920);
    assertEquals(240f, scene.floorTexture.width, 0);
    assertEquals(240f, scene.designWidth, 0);
    assertEquals(4f, scene.frontParticles.get(0).cells[0][0].width, 0);
  }

  /** The jungle sample's images (and theme.txt, if one is given) zipped with data descriptors. */
  void writeStreamedZipTheme(String name, String themeText) throws Exception {
    // ZipOutputStream writes a data descriptor after each entry whose size was not set; only .png
    // entries are copied, so the sample's own theme.txt is left out.
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder, JUNGLE)));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder, name)))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (entry.getName().endsWith(".png")) {
          out.putNextEntry(new ZipEntry(entry.getName()));
          zip.transferTo(out);
        }
      }
      if (themeText != null) {
        out.putNextEntry(new ZipEntry("theme.txt"));
        out.write(themeText.getBytes("UTF-8"));
      }
    }
  }

  @Test
  public void zipThemesLoadWhateverTheirWriterOrSuffixCase() throws Exception {
    writeStreamedZipTheme("MINE.ZIP", "floor name:floor\n");
    writeStreamedZipTheme("bare.zip", null);
    Locale locale = Locale.getDefault();
    Locale.setDefault(new Locale("tr", "TR"));
    try {
      Settings.filePath = "MINE.ZIP";
      WallpaperScene scene = new WallpaperScene();
      scene.render(service, 0, 0, 1080, 1920);
      assertEquals("floor", scene.floorName);
      assertEquals(240f, scene.floorTexture.width, 0);
      // each frame loads the textures again, closing the zip each time
      int open = new File("/proc/self/fd").list().length;
      scene.render(service, 0, 0, 1080, 1920);
      assertEquals(open, new File("/proc/self/fd").list().length);

      // a zip without theme.txt leaves no layer of the theme before it
      Settings.filePath = "bare.zip";
      scene.render(service, 0, 0, 1080, 1920);
      assertNull(scene.floorTexture);
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  public void emptyValuesAndManyCharactersLoad() throws Exception {
    // ycollider: with nothing after the colon gives offset 0, and 12 instances of a two-frame
    // walker are loaded.
    writeFolderTheme("many", "floor name:floor ycollider:\nadd_character name:walker type:floor frames:2 instances:12\n");
    Settings.filePath = "many";
    WallpaperScene scene = new WallpaperScene();
    scene.render(service, 0, 0, 1080, 1920);
    assertEquals(0f, scene.floorOffset, 0);
    float[] xs = scene.characters.get(0).xPositions;
    // Starting x positions rise strictly, so no two of the 12 walkers start at the same place.
    for (int i = 1; i < xs.length; i++) {
      assertTrue(xs[i - 1] < xs[i]);
    }
  }

  @Test
  public void changedThemeScaleOffsetOrIntegerScalingReloads() throws Exception {
    writeFolderTheme("other", "floor name:floor\n");
    Settings.filePath = JUNGLE;
    WallpaperScene scene = new WallpaperScene();
    scene.render(service, 0, 0, 1080, 1920);
    Runnable[] changes = {() -> Settings.renderScale = 2, () -> Settings.baseOffset = 3,
        () -> Settings.integerScale = !Settings.integerScale};
    for (Runnable change : changes) {
      // Clearing frontSprites shows whether a render reloaded: an unchanged render leaves it
      // empty, and after each change the reload restores the jungle's one front sprite.
      scene.frontSprites.clear();
      scene.render(service, 0, 0, 1080, 1920);
      assertTrue(scene.frontSprites.isEmpty());
      change.run();
      scene.render(service, 0, 0, 1080, 1920);
      assertEquals(1, scene.frontSprites.size());
    }
    // Changing the file path also reloads; the other theme has only a floor, so no front sprites
    // and an empty, not null, background name.
    Settings.filePath = "other";
    scene.render(service, 0, 0, 1080, 1920);
    assertTrue(scene.frontSprites.isEmpty());
    assertEquals("", scene.backgroundName);
  }

  @Test
  public void surfaceSizeSetsThePixelScale() {
    service.onSurfaceCreated(null, null);
    service.onSurfaceChanged(null, 1080, 1920);
    assertEquals(6f, Settings.scale, 0);
    assertEquals(0, service.rotationMode);
    // 1920 × 85 / 16000 would be 10.2, yet landscape still gives 6, and rotationMode becomes 2.
    service.onSurfaceChanged(null, 1920, 1080);
    assertEquals(6f, Settings.scale, 0);
    assertEquals(2, service.rotationMode);
    service.onSurfaceChanged(null, 100, 200);
    // 100 × 85 / 16000 is about 0.53, and integer scaling gives 1 here.
    assertEquals(1f, Settings.scale, 0);
    Settings.integerScale = false;
    service.onSurfaceChanged(null, 1080, 1920);
    // Without integer scaling the scale stays 1080 × 85 / 16000 = 5.7375; with it, the same size
    // gave 6.
    assertEquals(1080 * 85 / 16000f, Settings.scale, 1e-5);
  }

  @Test
  public void framesMoveSpritesCharactersAndParticles() throws Exception {
    service.onSurfaceCreated(null, null);
    service.onSurfaceChanged(null, 1080, 1920);
    WallpaperScene scene = service.backdrop;
    float[] cloud = scene.backSprites.get(1).xPositions.clone();
    float[] walker = scene.characters.get(0).xPositions.clone();
    float[] firefly = scene.backParticles.get(0).yPositions.clone();
    // The 20 ms pause gives the next frame a nonzero time step, so the cloud, walker and firefly
    // all move.
    Thread.sleep(20);
    service.onDrawFrame(null);
    assertNotEquals(cloud[0], scene.backSprites.get(1).xPositions[0], 0);
    assertNotEquals(walker[0], scene.characters.get(0).xPositions[0], 0);
    assertNotEquals(firefly[0], scene.backParticles.get(0).yPositions[0], 0);

    service.fpsLimitMs = 200;
    service.lastFrameTime = System.currentTimeMillis();
    long start = System.nanoTime();
    service.onDrawFrame(null);
    // With a 200 ms limit and the last frame set to now, the frame waits; 150 ms leaves slack for
    // timer granularity.
    assertTrue((System.nanoTime() - start) / 1000000 >= 150);
  }

  @Test
  public void drawRunsBackToFrontWithTheToggles() {
    service.onSurfaceCreated(null, null);
    List<Integer> bound = new ArrayList<>();
    // Replaces the static SpriteHelper.renderer with one that only records bound texture ids,
    // which gives the draw order.
    SpriteHelper.renderer = new SpriteRenderer(service) {
      @Override
      public void bindTexture(int texId) {
        bound.add(texId);
      }
    };
    service.onSurfaceChanged(null, 1080, 1920);
    WallpaperScene scene = service.backdrop;
    int leaf = scene.frontParticles.get(0).cells[0][0].glId;
    int walker = scene.characters.get(0).sprites[0].glId;
    service.onDrawFrame(null);
    // Background is bound first and the screen layer last, with floor, then ceiling, then front
    // particles between.
    assertEquals(scene.backgroundTexture.glId, (int) bound.get(0));
    assertEquals(scene.screenTexture.glId, (int) bound.get(bound.size() - 1));
    assertTrue(bound.indexOf(scene.floorTexture.glId) < bound.indexOf(scene.ceilingTexture.glId));
    assertTrue(bound.indexOf(scene.ceilingTexture.glId) < bound.indexOf(leaf));

    // With these three toggles off, none of the screen, leaf or walker textures is bound.
    Settings.showScreen = Settings.showParticles = Settings.showCharacters = false;
    bound.clear();
    service.onDrawFrame(null);
    assertFalse(bound.contains(scene.screenTexture.glId) || bound.contains(leaf) || bound.contains(walker));
  }
}
