/*
 * Animates particles that all cycle through one shared list of sprite frames. Each particle's
 * position, heading, frame, rotation and two Fader objects live in parallel arrays indexed by
 * particle. After construction, loadSprites fills the frame textures and initParticles places the
 * particles. Then, on each tick, one of updateHorizontal, updateWave or updateBounded moves them,
 * steps frames and advances the faders, and drawVisible renders the active ones through
 * SpriteHelper.renderer. The three update methods share elapsedTime and lastFrameTime for frame
 * timing, and every collision and placement size is read from sprites[0].
 */
package works.neko.livewallpaperworkshop;

import android.content.Context;
import android.os.Environment;

import java.util.Locale;
import java.util.Random;

/**
 * Manages a swarm of particles or sprites that are all related.
 * <p>
 * There can be a set number of sprites in the animation
 * All the particles share the same animation
 */

public class ParticleSwarm {
    int spriteCount;
    int particleCount;

    float[] xPositions;
    float[] yPositions;

    /**
     * alphaFaders set opacity and the slide of a fading-in particle in drawVisible. scaleFaders
     * set the facing: their alpha times 180 is the Y rotation in degrees, so 0 faces one way and 1
     * the mirrored way.
     */
    Fader[] alphaFaders;
    Fader[] scaleFaders;
    boolean[] active;

    Texture[] sprites;
    int[] directions;
    /**
     * Each entry indexes sprites and stays in 0..spriteCount-1, wrapping to 0 when a frame step
     * passes the end.
     */
    int[] frameIndices;
    float[] rotations;

    String filePrefix, fileExtension;
    TextureFilter filterMode;
    int frameIntervalMs = 100;
    String type;
    String between;

    //these are set externally
    float speedScale = 0.025f;
    float scrollFactor = 50.0f;

    //settings
    long elapsedTime;
    long lastFrameTime;
    /**
     * Passed as the Fader duration, which sets fadeRate to 0.06/0.5 = 0.12, so the fader's 60
     * units run out after 500 units of timeDiff.
     */
    float fadeInTime = 0.5f;

    /**
     * filter must be non-null, and only the exact string "linear" selects LINEAR. numSprites must
     * be at least 1, because each particle starts on a random frame from randomInt(0, numSprites -
     * 1).
     */
    ParticleSwarm(String fileName, String fileExt, int numSprites, int cnt, float xscroll, float speed, String characterType, String betweenName, int frameDelay, String filter) {
        int i;
        filePrefix = fileName;
        fileExtension = fileExt;
        spriteCount = numSprites;
        particleCount = cnt;
        scrollFactor = xscroll;
        speedScale = speed;
        type = characterType;
        between = betweenName;
        frameIntervalMs = frameDelay;

        if (filter.equals("linear")) {
            filterMode = TextureFilter.LINEAR;
        } else {
            filterMode = TextureFilter.NEAREST;
        }

        //initialize particles
        alphaFaders = new Fader[particleCount];
        scaleFaders = new Fader[particleCount];

        for (i = 0; i < particleCount; i++) {
            alphaFaders[i] = new Fader();
            scaleFaders[i] = new Fader();
        }

        active = new boolean[particleCount];
        yPositions = new float[particleCount];

        xPositions = new float[particleCount];

        rotations = new float[particleCount];

        directions = new int[particleCount];

        //sprites are stored as textures
        sprites = new Texture[spriteCount];

        for (i = 0; i < spriteCount; i++) {
            sprites[i] = new Texture();
        }

        //initialize frame indices
        frameIndices = new int[particleCount];

        for (i = 0; i < particleCount; i++) {
            frameIndices[i] = randomInt(0, spriteCount - 1);
        }

        elapsedTime = 0;
    }

    /**
     * Draws only active particles whose scaled frame, shifted by offsetX, overlaps
     * viewX..viewX+viewWidth, and returns how many were drawn; vertical visibility is not tested.
     */
    int drawVisible(float offsetX, float viewX, float viewWidth, float offsetY) {
        int drawCount = 0;

        for(int i = 0; i < particleCount; i++) {
            if (active[i]) {
                float scaledWidth = sprites[frameIndices[i]].width * Settings.scale;
                float scaledHeight = sprites[frameIndices[i]].height * Settings.scale;
                float drawX = xPositions[i] + offsetX;
                float drawY = yPositions[i];

                if (drawX > viewX + viewWidth) {
                    continue;
                }
                if (drawX + scaledWidth < viewX) {
                    continue;
                }

                SpriteHelper.renderer.bindTexture(sprites[frameIndices[i]].glId);
                // y is lowered by (1 - alpha) * scale * 32, so with scale 4 a particle starting a
                // fade-in sits 128 units lower and rises into place as alpha reaches 1.
                SpriteHelper.renderer.drawQuad(drawX, drawY - ((1.0f - alphaFaders[i].alpha) * Settings.scale * 32.0f) + offsetY, scaledWidth, scaledHeight, 0, scaleFaders[i].alpha * 180.0f, rotations[i], alphaFaders[i].alpha);

                drawCount++;
            }
        }

        return drawCount;
    }

    /**
     * Returns a value from min to max inclusive; Random.nextInt throws IllegalArgumentException
     * when max is below min.
     */
    public int randomInt(int min, int max) {
        return new Random().nextInt((max + 1) - min) + min;
    }

    void releaseTextures() {

        for (int i = 0; i < spriteCount; i++) {
            sprites[i].release();
        }
    }

    /**
     * Each particle gets an x in its own slice of the width. With width 1000 and 4 particles,
     * particle 1 lands between 250 and 475. All sizes come from sprite 0.
     */
    void initParticles(float x, float width, float height, int top, int edge, int range) {
        int i;

        for (i = 0; i < particleCount; i++) {
            float textureWidth = sprites[0].width * Settings.scale;
            float textureHeight = sprites[0].height * Settings.scale;

            // Stopping the fader at full opacity and clearing active makes the next update call
            // start a fresh fade-in from 0.
            alphaFaders[i].alpha = 1.0f;
            alphaFaders[i].timeLeft = 0f;
            active[i] = false;

            xPositions[i] = x + randomInt((int) (i * width / particleCount), Math.round(width * (i + 0.9f) / particleCount));
            // With top 1, scaled height 64 and randomInt(0, 2), y is height, height+64 or
            // height+128.
            yPositions[i] = top * textureHeight * randomInt(edge, range) + height;
            rotations[i] = 0;

            // A coin flip picks the heading, and the scale fader's alpha is set directly to match
            // it (1 for -1, 0 for 1), so no turn animation plays at start.
            if (randomInt(1, 2) == 1) {
                directions[i] = -1;
                scaleFaders[i].alpha = 1.0f;
                scaleFaders[i].timeLeft = 0f;
            } else {
                directions[i] = 1;
                scaleFaders[i].alpha = 0.0f;
                scaleFaders[i].timeLeft = 0f;
            }
        }
    }

    /**
     * Expects directions[i] to be already reversed: heading -1 fades the scale alpha from 0 to 1,
     * heading 1 fades it from 1 to 0. With speedScale 0.025 the duration is 0.0125 / 0.025 * 0.5 =
     * 0.25, so the turn lasts 250 units of timeDiff.
     */
    void turnAround(int i) {
        //turn the sprite around to face its new direction
        if (directions[i] == -1) {
            scaleFaders[i].start(Direction.IN, 0.0125f / speedScale * 0.5f, 0.0f);
        } else {
            scaleFaders[i].start(Direction.OUT, 0.0125f / speedScale * 0.5f, 0.0f);
        }
    }

    void updateHorizontal(long timeDiff, float x, float width, float height) {
        elapsedTime += timeDiff;
        boolean advanceFrame = false;

        // At most one frame step per call, however much time has passed, and all particles step
        // together.
        if (elapsedTime - lastFrameTime > frameIntervalMs) {
            lastFrameTime = elapsedTime;
            advanceFrame = true;
        }

        if (advanceFrame) {
            for (int i = 0; i < particleCount; i++) {
                frameIndices[i]++;

                if (frameIndices[i] >= spriteCount) {
                    frameIndices[i] = 0;
                }
            }
        }

        for (int i = 0; i < particleCount; i++) {
            //update positions
            xPositions[i] += (float) directions[i] * timeDiff * speedScale * Settings.scale;
            // y is reset on every call so the bottom of each particle rests at height, overriding
            // the y from initParticles.
            yPositions[i] = height - sprites[0].height * Settings.scale;

            // Crossing either end of x..x+width reverses the heading and starts the turn; position
            // is not clamped, so the particle walks back in on later calls.
            if (xPositions[i] < x) {
                directions[i] *= -1;
                turnAround(i);
            }

            if (xPositions[i] + sprites[0].width * Settings.scale > x + width) {
                directions[i] *= -1;
                turnAround(i);
            }

            // The first update after initParticles starts each particle's fade-in with no delay.
            if (!active[i]) {
                alphaFaders[i].start(Direction.IN, fadeInTime, 0.0f);
                active[i] = true;
            }

            alphaFaders[i].update(timeDiff);
            scaleFaders[i].update(timeDiff);
        }
    }

    void updateWave(long timeDiff, float x, float width, float height, float waves) {
        elapsedTime += timeDiff;
        boolean advanceFrame = false;

        if (elapsedTime - lastFrameTime > frameIntervalMs) {
            lastFrameTime = elapsedTime;
            advanceFrame = true;
        }

        if (advanceFrame) {
            for (int i = 0; i < particleCount; i++) {
                frameIndices[i]++;

                if (frameIndices[i] >= spriteCount) {
                    frameIndices[i] = 0;
                }
            }
        }

        for (int i = 0; i < particleCount; i++) {
            //update positions
            xPositions[i] += (float) directions[i] * timeDiff * speedScale * Settings.scale;
            // y follows a sine of x: with waves 10 and x near 157, sin(1.57) is about 1, giving
            // height + 15; the wave repeats about every 628 units of x.
            yPositions[i] = height + waves * 1.5f * (float) Math.sin(xPositions[i] * 0.01f);

            if (xPositions[i] < x) {
                directions[i] *= -1;
                turnAround(i);
            }

            if (xPositions[i] + sprites[0].width * Settings.scale > x + width) {
                directions[i] *= -1;
                turnAround(i);
            }

            if (!active[i]) {
                alphaFaders[i].start(Direction.IN, fadeInTime, 0.0f);
                active[i] = true;
            }

            alphaFaders[i].update(timeDiff);
            scaleFaders[i].update(timeDiff);
        }
    }

    /**
     * Like updateHorizontal, except y is never changed and particles also bounce off the grid's
     * items.
     */
    void updateBounded(long timeDiff, float x, float width, SpriteGrid grid) {
        elapsedTime += timeDiff;
        boolean advanceFrame = false;

        if (elapsedTime - lastFrameTime > frameIntervalMs) {
            lastFrameTime = elapsedTime;
            advanceFrame = true;
        }

        if (advanceFrame) {
            for (int i = 0; i < particleCount; i++) {
                frameIndices[i]++;

                if (frameIndices[i] >= spriteCount) {
                    frameIndices[i] = 0;
                }
            }
        }

        for (int i = 0; i < particleCount; i++) {
            //update positions
            xPositions[i] += (float) directions[i] * timeDiff * speedScale * Settings.scale;

            if (xPositions[i] < x) {
                directions[i] *= -1;
                turnAround(i);

                // A particle becomes active, and starts fading in, only on its first collision;
                // until then drawVisible skips it.
                if (!active[i]) {
                    alphaFaders[i].start(Direction.IN, fadeInTime, 0.0f);
                }

                active[i] = true;
            }

            if (xPositions[i] + sprites[0].width * Settings.scale > x + width) {
                directions[i] *= -1;
                turnAround(i);

                if (!active[i]) {
                    alphaFaders[i].start(Direction.IN, fadeInTime, 0.0f);
                }

                active[i] = true;
            }

            // Each grid item is a solid span from its x to x plus the scaled width of column 0 of
            // its row. A left edge inside the span pushes the particle out to the right, a right
            // edge inside pushes it out to the left; either way it turns, and only the first hit
            // counts.
            for (int g = 0; g < grid.itemCount; g++) {
                if ((xPositions[i] < grid.xPositions[g] + grid.grid[grid.rowIndices[g]][0].width * Settings.scale) && (xPositions[i] > grid.xPositions[g])) {
                    xPositions[i] = grid.xPositions[g] + grid.grid[grid.rowIndices[g]][0].width * Settings.scale;
                    directions[i] *= -1;
                    turnAround(i);

                    if (!active[i]) {
                        alphaFaders[i].start(Direction.IN, fadeInTime, 0.0f);
                    }

                    active[i] = true;
                    break;
                } else if ((xPositions[i] + sprites[0].width * Settings.scale > grid.xPositions[g]) && (xPositions[i] + sprites[0].width * Settings.scale < grid.xPositions[g] + grid.grid[grid.rowIndices[g]][0].width * Settings.scale)) {
                    xPositions[i] = grid.xPositions[g] - sprites[0].width * Settings.scale;
                    directions[i] *= -1;
                    turnAround(i);

                    if (!active[i]) {
                        alphaFaders[i].start(Direction.IN, fadeInTime, 0.0f);
                    }

                    active[i] = true;
                    break;
                }
            }

            alphaFaders[i].update(timeDiff);
            scaleFaders[i].update(timeDiff);
        }
    }

    /**
     * Frame k is named filePrefix_k.fileExtension, with k from 1 to spriteCount, under the
     * LiveWallpaperMaker directory on external storage plus Settings.filePath; a .zip ending in
     * any letter case selects loadFromZip over loadFromFile.
     */
    void loadSprites(Context ctx) {
        int i;
        String fullPath = Environment.getExternalStorageDirectory().getPath() + "/LiveWallpaperMaker/";
        String fullName = fullPath + Settings.filePath;
        boolean useZip = fullName.toLowerCase(Locale.ROOT).endsWith(".zip");

        if (useZip) {
            for (i = 0; i < spriteCount; i++) {
                sprites[i].loadFromZip(fullName, filePrefix + "_" + (i + 1) + "." + fileExtension, filterMode, true);
            }
        } else {
            for (i = 0; i < spriteCount; i++) {
                sprites[i].loadFromFile(fullName, filePrefix + "_" + (i + 1) + "." + fileExtension, filterMode, true);
            }
        }
    }
}
