/*
 * Builds, animates and draws a layered live-wallpaper scene described by a theme.txt file, which
 * is read from a folder or a zip under the external storage's LiveWallpaperMaker directory.
 * loadTheme parses the file into layer names and lists of sprite grids, characters and particle
 * grids. render records the crop rectangle, releases all textures, reparses the theme when tracked
 * settings change, reloads every texture, and lays out positions again when the scene is dirty.
 * update moves everything by a time delta, and draw paints the layers back to front and applies a
 * pending transition state. render must run before update and draw, because it sets the rectangle
 * and loads the textures they use.
 */
package works.neko.livewallpaperworkshop;

import android.content.Context;
import android.os.Environment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WallpaperScene {

    static String lastThemeName = "";//theme that was loaded last; a change forces a reload
    /**
     * Settings.baseOffset and Settings.renderScale as of the last load, so render can tell when
     * either has changed.
     */
    static float lastBaseOffset, lastRenderScale;
    /**
     * Because -1 never equals 0 or 1, the first render always reloads the theme.
     */
    static int lastIntegerScale = -1;//0 off, 1 on, and -1 is default

    /**
     * Every list and layer name is cleared first, so a reparse never keeps items from the previous
     * theme. floorOffset is not reset and keeps its last value when the new theme has no floor
     * line. Only Texture objects are created here; their pixels are loaded later by loadTextures.
     */
    private void loadTheme() {
        backSprites.clear();
        frontSprites.clear();
        characters.clear();
        backParticles.clear();
        frontParticles.clear();
        floorName = "";
        ceilingName = "";
        backgroundName = "";
        screenName = "";

        // An empty Settings.filePath gives an empty scene with every layer texture null.
        if (!Settings.filePath.equals("")) {
            ArrayList<SpriteGrid> sg;
            String t;
            String themeText;

            t = Environment.getExternalStorageDirectory().getPath() + "/LiveWallpaperMaker/" + Settings.filePath;
            // The ".zip" suffix is matched without regard to case and selects the zip reader.
            if (t.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                themeText = readZipEntry(t, "theme.txt");
            } else {
                themeText = readTextFile(t, "theme.txt");
            }

            // Null comes only from the zip reader. It reads as an empty theme, so the texture block
            // at the end drops every layer, as for a folder without theme.txt.
            if (themeText == null) {
                themeText = "";
            }

            // Lines are split on "\n" only; in CRLF files the trim below removes the leftover
            // "\r".
            String[] lines = themeText.split("\n");
            String line;
            String[] parts;
            for (int l = 0; l < lines.length; l++) {
                line = lines[l].trim();
                // Blank lines and lines starting with "#" are skipped, and a line that is exactly
                // "x" ends parsing, so the lines after it are ignored.
                if (!(line.equals("")) && !(line.startsWith("#"))) {
                    if (line.equals("x")) {
                        break;
                    } else {
                        // The first space-separated token is the command and the rest are
                        // key:value pairs. Unknown commands and unknown keys are ignored, and a
                        // repeated key takes its last value.
                        parts = line.split(" ");
                        String[] part;
                        if (parts[0].equals("floor")) {
                            String name = "";
                            // The default of 80 applies to a floor line without ycollider; the
                            // field's default of 40 applies only when there is no floor line at
                            // all.
                            int ycollider = 80;
                            for (int p = 1; p < parts.length; p++) {
                                // The limit of -1 keeps trailing empty strings, so "name:" gives
                                // an empty name. For "name:a:b" only "a" is used.
                                part = parts[p].split(":", -1);
                                if (part[0].equals("name")) {
                                    name = part[1];
                                } else if (part[0].equals("ycollider")) {
                                    ycollider = parseInt(part[1]);
                                }
                            }
                            // A later floor line replaces the values of an earlier one; the
                            // ceiling, background and screen lines behave the same way.
                            floorName = name;
                            floorOffset = ycollider;
                        } else if (parts[0].equals("ceiling")) {
                            String name = "";
                            for (int p = 1; p < parts.length; p++) {
                                part = parts[p].split(":", -1);
                                if (part[0].equals("name")) {
                                    name = part[1];
                                }
                            }
                            ceilingName = name;
                        } else if (parts[0].equals("background")) {
                            String name = "";
                            for (int p = 1; p < parts.length; p++) {
                                part = parts[p].split(":", -1);
                                if (part[0].equals("name")) {
                                    name = part[1];
                                }
                            }
                            backgroundName = name;
                        } else if (parts[0].equals("screen")) {
                            String name = "";
                            for (int p = 1; p < parts.length; p++) {
                                part = parts[p].split(":", -1);
                                if (part[0].equals("name")) {
                                    name = part[1];
                                }
                            }
                            screenName = name;
                        } else if (parts[0].equals("add_particle")) {
                            String name = "";
                            String ext = "png";
                            String layer = "back";
                            String filter = "nearest";
                            int variations = 1;
                            int frames = 1;
                            int instances = 4;
                            float xscroll = 3.125f;
                            float xanimation = 0;
                            float yanimation = 0;
                            int duration = 60;
                            ParticleGrid sg2;
                            ArrayList<ParticleGrid> s2;
                            for (int p = 1; p < parts.length; p++) {
                                part = parts[p].split(":", -1);
                                if (part[0].equals("name")) {
                                    name = part[1];
                                } else if (part[0].equals("ext")) {
                                    ext = part[1];
                                } else if (part[0].equals("layer")) {
                                    layer = part[1];
                                } else if (part[0].equals("filter")) {
                                    filter = part[1];
                                } else if (part[0].equals("variations")) {
                                    variations = parseInt(part[1]);
                                } else if (part[0].equals("frames")) {
                                    frames = parseInt(part[1]);
                                } else if (part[0].equals("instances")) {
                                    instances = parseInt(part[1]);
                                } else if (part[0].equals("xscroll")) {
                                    xscroll = parseFloat(part[1]);
                                } else if (part[0].equals("xanimation")) {
                                    xanimation = parseFloat(part[1]);
                                } else if (part[0].equals("yanimation")) {
                                    yanimation = parseFloat(part[1]);
                                } else if (part[0].equals("duration")) {
                                    duration = parseInt(part[1]);
                                }
                            }
                            sg2 = new ParticleGrid(name, ext, variations, frames, instances, xscroll, xanimation, yanimation, duration, filter);
                            // Any layer value other than "front", including a misspelt one, puts
                            // the grid in the back list.
                            if (layer.equals("front")) {
                                s2 = frontParticles;
                            } else {
                                s2 = backParticles;
                            }
                            s2.add(sg2);
                        } else if (parts[0].equals("add_sprite")) {
                            float xscroll, xanimation, yanimation;
                            int frames, instances, variations, duration, xseparationmin, xseparationmax, yseparationmin, yseparationmax, ydirection;
                            boolean centered = false;
                            String name;
                            String ext;
                            String layer;
                            String yposition;
                            String filter;
                            SpriteGrid sg2;
                            name = "";
                            ext = "png";
                            layer = "back";
                            filter = "nearest";
                            variations = 1;
                            frames = 1;
                            instances = 1;
                            xscroll = 50;
                            yposition = "floor";
                            ydirection = -1;
                            xseparationmin = 1;
                            xseparationmax = 1;
                            yseparationmin = 1;
                            yseparationmax = 1;
                            xanimation = 0;
                            yanimation = 0;
                            duration = 60;
                            for (int p = 1; p < parts.length; p++) {
                                part = parts[p].split(":", -1);
                                if (part[0].equals("name")) {
                                    name = part[1];
                                } else if (part[0].equals("ext")) {
                                    ext = part[1];
                                } else if (part[0].equals("layer")) {
                                    layer = part[1];
                                } else if (part[0].equals("filter")) {
                                    filter = part[1];
                                } else if (part[0].equals("variations")) {
                                    variations = parseInt(part[1]);
                                } else if (part[0].equals("frames")) {
                                    frames = parseInt(part[1]);
                                } else if (part[0].equals("instances")) {
                                    instances = parseInt(part[1]);
                                } else if (part[0].equals("xscroll")) {
                                    xscroll = parseFloat(part[1]);
                                } else if (part[0].equals("yposition")) {
                                    yposition = part[1];
                                } else if (part[0].equals("ydirection")) {
                                    // The value is negated when stored: "ydirection:1" stores -1,
                                    // the same as the default.
                                    ydirection = -parseInt(part[1]);
                                } else if (part[0].equals("xseparationmin")) {
                                    xseparationmin = parseInt(part[1]);
                                } else if (part[0].equals("xseparationmax")) {
                                    xseparationmax = parseInt(part[1]);
                                } else if (part[0].equals("yseparationmin")) {
                                    yseparationmin = parseInt(part[1]);
                                } else if (part[0].equals("yseparationmax")) {
                                    yseparationmax = parseInt(part[1]);
                                } else if (part[0].equals("xanimation")) {
                                    xanimation = parseFloat(part[1]);
                                } else if (part[0].equals("yanimation")) {
                                    yanimation = parseFloat(part[1]);
                                } else if (part[0].equals("duration")) {
                                    duration = parseInt(part[1]);
                                } else if (part[0].equals("xoffset")) {
                                    // Any xoffset key sets centered, whatever its value; the
                                    // number itself is never read.
                                    centered = true;
                                }
                            }
                            sg2 = new SpriteGrid(name, ext, variations, frames, instances, xscroll, yposition, ydirection, xseparationmin, xseparationmax, yseparationmin, yseparationmax, xanimation, yanimation, duration, centered, filter);
                            // As with particles, only "front" selects the front list.
                            if (layer.equals("front")) {
                                sg = frontSprites;
                            } else {
                                sg = backSprites;
                            }
                            sg.add(sg2);

                        } else if (parts[0].equals("add_character")) {
                            float xscroll, speed;
                            int frames, instances, duration;
                            String name;
                            String ext = "png";
                            String between = "";
                            String type = "";
                            String filter = "nearest";
                            ParticleSwarm ps;
                            name = "";
                            ext = "png";
                            filter = "nearest";
                            frames = 1;
                            instances = 1;
                            xscroll = 50;
                            speed = 0.025f;
                            duration = 100;
                            for (int p = 1; p < parts.length; p++) {
                                part = parts[p].split(":", -1);
                                if (part[0].equals("name")) {
                                    name = part[1];
                                } else if (part[0].equals("ext")) {
                                    ext = part[1];
                                } else if (part[0].equals("filter")) {
                                    filter = part[1];
                                } else if (part[0].equals("frames")) {
                                    frames = parseInt(part[1]);
                                } else if (part[0].equals("instances")) {
                                    instances = parseInt(part[1]);
                                } else if (part[0].equals("xscroll")) {
                                    xscroll = parseFloat(part[1]);
                                } else if (part[0].equals("speed")) {
                                    speed = parseFloat(part[1]);
                                } else if (part[0].equals("type")) {
                                    type = part[1];
                                } else if (part[0].equals("between")) {
                                    between = part[1];
                                } else if (part[0].equals("duration")) {
                                    duration = parseInt(part[1]);
                                }
                            }

                            // With the default empty type, a character matches none of the
                            // branches in update, so it is never moved.
                            ps = new ParticleSwarm(name, ext, frames, instances, xscroll, speed, type, between, duration, filter);

                            characters.add(ps);

                        }
                    }
                }
            }

        }
        // A layer gets a Texture object only if its line supplied a name.
        if (floorName.equals("")) floorTexture = null;
        else floorTexture = new Texture();
        if (ceilingName.equals("")) ceilingTexture = null;
        else ceilingTexture = new Texture();
        if (backgroundName.equals("")) backgroundTexture = null;
        else backgroundTexture = new Texture();
        if (screenName.equals("")) screenTexture = null;
        else screenTexture = new Texture();
    }

    /**
     * Each group is moved by its speed times delta. The vertical reference lines are the top edge
     * (topY), the floor line raised by floorOffset plus baseOffset (floorY), and the line raised
     * by baseOffset alone (shadowY). The method always returns 0.
     */
    public int update(long delta) {
        float worldWidth, worldX, floorY, shadowY, topY;
        // designWidth is the floor image width once loaded (672 before). Example: 672 * scale 2 =
        // 1344 wide; with width 1080 and x 0, worldX = 540 - 672 = -132, centring the world.
        worldWidth = designWidth * Settings.scale;
        worldX = x + width / 2 - worldWidth / 2;
        topY = y;
        // Example: height 1920, y 0, floorOffset 80, baseOffset 0, scale 2 gives floorY = 1920 -
        // 160 = 1760. shadowY drops floorOffset and sits lower, at 1920.
        floorY = height + y - (floorOffset + Settings.baseOffset) * Settings.scale;
        shadowY = height + y - Settings.baseOffset * Settings.scale;
        float itemY;
        float xMovement;
        float yMovement;
        float dT = delta;
        // Tags pick a reference line: "floor" gives floorY, "top" gives topY, "bottom" gives
        // shadowY, and any other tag falls back to floorY. render uses 0 for other tags instead.
        for (SpriteGrid s : frontSprites) {
            if (s.tag.equals("floor")) {
                itemY = floorY;
            } else if (s.tag.equals("top")) {
                itemY = topY;
            } else if (s.tag.equals("bottom")) {
                itemY = shadowY;
            } else {
                itemY = floorY;
            }
            xMovement = dT * s.scrollSpeed;
            yMovement = dT * s.verticalSpeed;
            s.updatePositions(delta, xMovement, yMovement, worldX, worldWidth, itemY);
        }
        for (SpriteGrid s : backSprites) {
            if (s.tag.equals("floor")) {
                itemY = floorY;
            } else if (s.tag.equals("top")) {
                itemY = topY;
            } else if (s.tag.equals("bottom")) {
                itemY = shadowY;
            } else {
                itemY = floorY;
            }
            xMovement = dT * s.scrollSpeed;
            yMovement = dT * s.verticalSpeed;
            s.updatePositions(delta, xMovement, yMovement, worldX, worldWidth, itemY);
        }

        SpriteGrid sg;
        for (ParticleSwarm c : characters) {
            // A "between" character follows the sprite grid whose baseName equals its between name.
            // Back sprites are searched before front, the first match wins, and with no match the
            // character is not updated this frame.
            if (c.type.equals("between")) {

                sg = null;
                for (SpriteGrid s : backSprites) {
                    if (s.baseName.equals(c.between)) {
                        sg = s;
                        break;
                    }
                }
                if (sg == null) {
                    for (SpriteGrid s : frontSprites) {
                        if (s.baseName.equals(c.between)) {
                            sg = s;
                            break;
                        }
                    }
                }
                if (sg != null)
                    c.updateBounded(delta, worldX, worldWidth, sg);
            } else if (c.type.equals("floor")) {
                // Floor characters walk along the same floorY as floor sprites: for example, y 0,
                // height 1920, floorOffset 80, baseOffset 0 and scale 2 give 1760.
                floorY = y + height - (floorOffset + Settings.baseOffset) * Settings.scale;
                c.updateHorizontal(delta, worldX, worldWidth, floorY);
            } else if (c.type.equals("sine")) {
                // For sine characters, floorY is reused as the bottom edge, and shadowY is reused
                // as a height above it rather than a position. With the same numbers as above,
                // these are 1920 and 160.
                floorY = y + height;
                shadowY = (floorOffset + Settings.baseOffset) * Settings.scale;
                c.updateWave(delta, worldX, worldWidth, floorY, shadowY);
            }
        }

        for (ParticleGrid s : backParticles) {
            // Each particle grid's per-frame displacement is its speed times delta.
            s.update(delta, s.scrollSpeed * delta, s.verticalSpeed * delta, worldX, worldWidth, y, height);
        }

        for (ParticleGrid s : frontParticles) {
            s.update(delta, s.scrollSpeed * delta, s.verticalSpeed * delta, worldX, worldWidth, y, height);

        }
        return 0;
    }

    /**
     * Reads the whole file as UTF-8. Any IOException, including a missing file or one that is too
     * large, yields an empty string, so the theme parses as empty.
     */
    public String readTextFile(String path, String filename) {
        RandomAccessFile file;
        byte[] array;
        long size;
        int a;
        try {
            file = new RandomAccessFile(path + "/" + filename, "r");
            size = file.length();
            a = (int) size;
            // If the file is longer than Integer.MAX_VALUE bytes, the int cast changes the value
            // and this check fails.
            if (a != size) {
                throw new IOException("File size >= 2 GB");
            } else {
                array = new byte[a];
                file.readFully(array);
                file.close();
            }
            String s = new String(array, "UTF-8");
            return s;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The formatter is created on first use and shared by every instance through the static field.
     */
    static NumberFormat numberFormat;

    /**
     * The English locale makes "." the decimal separator on any device. parse reads the longest
     * leading number, so "2.5px" gives 2.5, while text with no leading number throws
     * ParseException and gives 0.
     */
    private float parseFloat(String toParse) {
        if (numberFormat == null)
            numberFormat = NumberFormat.getInstance(Locale.ENGLISH);

        float result;
        try {
            Number number = numberFormat.parse(toParse);
            if (number != null)
                result = number.floatValue();
            else
                result = 0.0f;
        } catch (ParseException exception) {
            result = 0.0f;
        }
        return result;
    }

    /**
     * The same parser is used for ints, and intValue truncates: "3.9" gives 3, and "1,200" gives
     * 1200 through English grouping.
     */
    private int parseInt(String toParse) {
        if (numberFormat == null)
            numberFormat = NumberFormat.getInstance(Locale.ENGLISH);

        int result;
        try {
            Number number = numberFormat.parse(toParse);
            if (number != null)
                result = number.intValue();
            else
                result = 0;
        } catch (ParseException exception) {
            result = 0;
        }
        return result;
    }

    /**
     * reload reparses the theme and restarts the transition state. It neither loads textures nor
     * sets dirty.
     */
    void reload() {
        loadTheme();//reload the files for this theme
        resetState();
    }

    /**
     * The path is built the same way as in loadTheme. Every layer file is its name plus ".png",
     * whatever ext says. Floor and ceiling use nearest filtering and background and screen use
     * linear, all with clamped edges. Each grid and character then loads its own sprites.
     */
    void loadTextures(Context context) {
        String path = Environment.getExternalStorageDirectory().getPath() + "/LiveWallpaperMaker/" + Settings.filePath;
        boolean fromZip = path.toLowerCase(Locale.ROOT).endsWith(".zip");
        if (floorTexture != null) {
            if (fromZip) floorTexture.loadFromZip(path, floorName + ".png", TextureFilter.NEAREST, true);
            else floorTexture.loadFromFile(path, floorName + ".png", TextureFilter.NEAREST, true);
            // The floor width sets the world width used for all placement. Without a floor,
            // designWidth keeps its previous value.
            designWidth = floorTexture.width;
        }
        if (ceilingTexture != null) {
            if (fromZip)
                ceilingTexture.loadFromZip(path, ceilingName + ".png", TextureFilter.NEAREST, true);
            else
                ceilingTexture.loadFromFile(path, ceilingName + ".png", TextureFilter.NEAREST, true);
        }
        if (backgroundTexture != null) {
            if (fromZip)
                backgroundTexture.loadFromZip(path, backgroundName + ".png", TextureFilter.LINEAR, true);
            else
                backgroundTexture.loadFromFile(path, backgroundName + ".png", TextureFilter.LINEAR, true);
        }
        if (screenTexture != null) {
            if (fromZip) screenTexture.loadFromZip(path, screenName + ".png", TextureFilter.LINEAR, true);
            else screenTexture.loadFromFile(path, screenName + ".png", TextureFilter.LINEAR, true);
        }
        for (SpriteGrid s : frontSprites) {
            s.loadSprites(context);
        }
        for (SpriteGrid s : backSprites) {
            s.loadSprites(context);
        }
        for (ParticleSwarm c : characters) {
            c.loadSprites(context);
        }
        for (ParticleGrid s : frontParticles) {
            s.loadSprites(context);
        }
        for (ParticleGrid s : backParticles) {
            s.loadSprites(context);
        }
    }

    /**
     * A change of size marks the scene dirty. Every call releases all textures and then reloads
     * them through loadTextures, so the images are read from storage again on each render.
     */
    public void render(Context context, float cropX, float cropY, float cropWidth, float cropHeight) {
        if (width != cropWidth || height != cropHeight)
            dirty = true;
        width = cropWidth;
        height = cropHeight;
        this.x = cropX;
        this.y = cropY;
        releaseTextures();
        // Any change to the theme path, base offset, render scale or integer scaling, or a pending
        // Settings.forceReload request, reloads the theme. The stored copies are updated first, so
        // the reload happens once.
        if (lastThemeName != Settings.filePath || Settings.forceReload || lastBaseOffset != Settings.baseOffset
                || lastRenderScale != Settings.renderScale || lastIntegerScale != (Settings.integerScale ? 1 : 0)) {//this theme is different than the one we know.

            lastThemeName = Settings.filePath;//reset these so we don't reload.
            // Settings.forceReload is a one-shot request and is consumed here.
            Settings.forceReload = false;
            lastBaseOffset = Settings.baseOffset;
            lastRenderScale = Settings.renderScale;
            lastIntegerScale = Settings.integerScale ? 1 : 0;
            loadTheme();
            dirty = true;
        }
        loadTextures(context);
        // The layout uses the same formulas as update, but a sprite whose tag is not floor, top or
        // bottom is placed at y 0 here.
        if (dirty) {

            float worldWidth, worldX, floorY, shadowY, topY;
            worldWidth = designWidth * Settings.scale;
            worldX = this.x + width / 2 - worldWidth / 2;
            topY = this.y;
            floorY = height + y - (floorOffset + Settings.baseOffset) * Settings.scale;
            shadowY = height + y - Settings.baseOffset * Settings.scale;

            for (SpriteGrid s : frontSprites) {
                float itemY;
                if (s.tag.equals("floor")) {
                    itemY = floorY;
                } else if (s.tag.equals("top")) {
                    itemY = topY;
                } else if (s.tag.equals("bottom")) {
                    itemY = shadowY;
                } else {
                    itemY = 0;
                }
                s.initPositions(worldX, itemY, s.yDirection, s.xSeparationMin, s.xSeparationMax, s.ySeparationMin, s.ySeparationMax);
            }
            for (SpriteGrid s : backSprites) {
                float itemY;
                if (s.tag.equals("floor")) {
                    itemY = floorY;
                } else if (s.tag.equals("top")) {
                    itemY = topY;
                } else if (s.tag.equals("bottom")) {
                    itemY = shadowY;
                } else {
                    itemY = 0;
                }
                s.initPositions(worldX, itemY, s.yDirection, s.xSeparationMin, s.xSeparationMax, s.ySeparationMin, s.ySeparationMax);
            }

            for (ParticleSwarm c : characters) {
                // Characters start on the floor line and cover the whole world width.
                c.initParticles(worldX, worldWidth, floorY, -1, 1, 1);
            }
            // Particles are scattered across the world width and the crop rectangle's height.
            for (ParticleGrid s : backParticles) {
                s.randomizeSprites(worldX, worldWidth, y, height);
            }
            for (ParticleGrid s : frontParticles) {
                s.randomizeSprites(worldX, worldWidth, y, height);
            }
            dirty = false;
        }
    }

    /**
     * Layers are painted in this order: background, back particles, back sprites, floor, ceiling,
     * characters, front sprites, front particles, screen. The result is true only on the frame
     * where a pending state becomes END.
     */
    public boolean draw(float scrollX, float scrollY, float red, float green, float blue) {
        boolean finalFrame = false;

        // Horizontal shift applied to floor and ceiling only. Example: scrollX 0.5 and scale 2 give
        // 50 px; background and screen stay fixed.
        float transX = scrollX * 50 * Settings.scale;

        SpriteHelper.renderer.setupHandles();
        SpriteHelper.renderer.setOpacity(1.0f);

        // Background and screen are stretched over the whole crop rectangle and ignore scrolling.
        if (backgroundTexture != null) {
            SpriteHelper.renderer.bindTexture(backgroundTexture.glId);
            SpriteHelper.renderer.drawQuad(x, y, this.width, this.height, 0, 0, 0, 1);
        }

        if (Settings.showParticles) {
            for (ParticleGrid s : backParticles) {
                s.draw(scrollX);
            }
        }

        for (SpriteGrid s : backSprites) {
            // Each grid is shifted by its own scrollFactor times scrollX times scale, which gives
            // a parallax effect between layers.
            s.drawVisible(s.scrollFactor * scrollX * Settings.scale, x, this.width, scrollY);
        }

        if (floorTexture != null) {
            SpriteHelper.renderer.bindTexture(floorTexture.glId);
            float fW, fH, fX, floorY;
            // Example: height 1920, y 0, a 200-px-tall floor at scale 2 (fH 400), baseOffset 10
            // gives floorY = 1520 - 20 = 1500.
            fW = floorTexture.width * Settings.scale;
            fH = floorTexture.height * Settings.scale;
            fX = x + this.width / 2 - fW / 2;
            // floor image rests on the bottom edge, raised by the base offset
            floorY = y + this.height - fH;
            floorY -= Settings.baseOffset * Settings.scale;
            SpriteHelper.renderer.drawQuad(fX + transX, floorY + scrollY, fW, fH, 0, 0, 0, 1);
        }
        if (ceilingTexture != null) {
            SpriteHelper.renderer.bindTexture(ceilingTexture.glId);
            float cW, cH, cX, cY;
            cW = ceilingTexture.width * Settings.scale;
            cH = ceilingTexture.height * Settings.scale;
            // The ceiling is centred horizontally and pinned to the top edge of the rectangle.
            cX = x + this.width / 2 - cW / 2;
            cY = y;
            SpriteHelper.renderer.drawQuad(cX + transX, cY + scrollY, cW, cH, 0, 0, 0, 1);
        }

        if (Settings.showCharacters) {
            // Characters are drawn only while Settings.showCharacters is set.
            for (ParticleSwarm c : characters) {
                c.drawVisible(c.scrollFactor * scrollX * Settings.scale, x, this.width, scrollY);
            }
        }

        for (SpriteGrid s : frontSprites) {
            s.drawVisible(s.scrollFactor * scrollX * Settings.scale, x, this.width, scrollY);
        }

        if (Settings.showParticles) {
            for (ParticleGrid s : frontParticles) {
                s.draw(scrollX);
            }
        }

        // The screen overlay is drawn last, on top of everything, and only when
        // Settings.showScreen is set.
        if (Settings.showScreen && screenTexture != null) {
            SpriteHelper.renderer.bindTexture(screenTexture.glId);
            SpriteHelper.renderer.drawQuad(x, y, this.width, this.height, 0, 0, 0, 1);
        }

        SpriteHelper.renderer.disableAttributes();

        // A pending state takes effect only after the frame is drawn; NONE means there is no
        // change pending.
        if (nextState != TransitionPhase.NONE) {
            state = nextState;
            nextState = TransitionPhase.NONE;
            finalFrame = isFinished();
        }

        return finalFrame;
    }

    /**
     * Returns the entry's text decoded as UTF-8, or null when the entry is missing or an
     * IOException occurs. Names are compared exactly, so "theme.txt" inside a subfolder of the zip
     * does not match, and the first matching entry wins.
     */
    public String readZipEntry(String filename, String entry) {
        ZipEntry ze;
        byte[] data;
        try (FileInputStream fis = new FileInputStream(filename);
             ZipInputStream zis = new ZipInputStream(fis)) {
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.getName().equals(entry)) {
                    // An entry written with a data descriptor has no size (-1) until it is read.
                    if (ze.getSize() < 0) {
                        return RawResourceReader.readText(zis);
                    }
                    // The entry's declared size fixes the buffer length.
                    data = new byte[(int) ze.getSize()];
                    // a single read may return only part of the entry
                    int total = 0;
                    while (total < data.length) {
                        int count = zis.read(data, total, data.length - total);
                        // A negative count means the entry has ended, so the loop stops.
                        if (count < 0)
                            break;
                        total += count;
                    }
                    return new String(data, "UTF-8");
                }
            }
        } catch (IOException ie) {
            return null;
        }
        return null;
    }

    /**
     * Restarts the transition at START with nothing pending.
     */
    void resetState() {
        state = TransitionPhase.START;
        nextState = TransitionPhase.NONE;
    }

    /**
     * Only the END state counts as finished.
     */
    public boolean isFinished() {
        boolean finished;
        switch (state) {
            case END:
                finished = true;
                break;
            default:
                finished = false;
                break;
        }
        return finished;
    }

    /**
     * The null checks skip layers the theme did not name, and each grid or character releases its
     * own textures.
     */
    void releaseTextures() {
        if (floorTexture != null) floorTexture.release();
        if (ceilingTexture != null) ceilingTexture.release();
        if (backgroundTexture != null) backgroundTexture.release();
        if (screenTexture != null) screenTexture.release();
        for (SpriteGrid s : frontSprites) {
            s.releaseTextures();
        }
        for (SpriteGrid s : backSprites) {
            s.releaseTextures();
        }
        for (ParticleSwarm c : characters) {
            c.releaseTextures();
        }
        for (ParticleGrid s : frontParticles) {
            s.releaseTextures();
        }
        for (ParticleGrid s : backParticles) {
            s.releaseTextures();
        }
    }

    /**
     * The crop rectangle, as set by the latest render call.
     */
    float width, height;
    float x, y;
    /**
     * Starts true, so the first render lays out every position.
     */
    boolean dirty = true;
    TransitionPhase state;
    TransitionPhase nextState;
    /**
     * The world width before any floor image is loaded; loadTextures replaces it with the floor's
     * width.
     */
    float designWidth = 672;
    Texture floorTexture = null, ceilingTexture = null, backgroundTexture = null, screenTexture = null;
    ArrayList<SpriteGrid> backSprites = new ArrayList<SpriteGrid>(), frontSprites = new ArrayList<SpriteGrid>();
    ArrayList<ParticleSwarm> characters = new ArrayList<ParticleSwarm>();
    ArrayList<ParticleGrid> backParticles = new ArrayList<ParticleGrid>(), frontParticles = new ArrayList<ParticleGrid>();
    String floorName = "";
    /**
     * Pixels from the floor image's bottom to the line where floor sprites stand, before scaling;
     * a floor line in the theme sets it.
     */
    float floorOffset = 40;
    String backgroundName = "";
    String screenName = "";
    String ceilingName = "";
}
