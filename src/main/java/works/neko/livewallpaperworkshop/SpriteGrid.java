/*
 * Places and scrolls sprite items picked from a rows-by-columns texture grid. Each item keeps one
 * random row and cycles through that row's columns as animation frames. The constructor sizes the
 * per-item arrays, loadSprites fills the textures, initPositions lays the items out, and
 * updatePositions then steps frames and shifts or wraps items on each tick. drawVisible renders
 * the items that overlap the view, and layout and wrapping widths come from column 0 of each
 * item's row.
 */
package works.neko.livewallpaperworkshop;

import android.content.Context;
import android.os.Environment;

import java.util.Locale;
import java.util.Random;

/**
 * Manages a grid system of sprites
 */

public class SpriteGrid {
    /* Settings that must be provided */
    int rows = 1;
    int columns = 1;
    int itemCount = 1;    //number of sprites in grid
    float scrollFactor = 50f;   //share of the scroll offset that moves the sprites

    /* Member variables */
    Texture[][] grid = null; //texture source array

    float[] xPositions = null;
    float[] yPositions = null;
    int[] rowIndices = null;      //counts refer to array index, not actual counts

    //animation frames
    int[] frameIndices = null;    //incremented every so often to switch frames

    //user-specified settings
    float scrollSpeed = 0.0f; //speed to scroll across
    float verticalSpeed = 0.0f;     //speed to move vertically

    long currentTime;     //elapsed time since creation
    long lastTick;        //counter for elapsing animation frames
    boolean centered = false;

    /**
     * Frames step only when more than this many time units have passed since the last step.
     */
    int frameInterval = 60;
    int yDirection;
    int ySeparationMax;
    int xSeparationMin;
    int xSeparationMax;
    int ySeparationMin;

    TextureFilter filterMode;
    String baseName;
    String extension;
    String tag;

    /**
     * filter must be non-null, and only "linear" selects LINEAR. columns must be at least 1, since
     * each item starts on a random column.
     */
    SpriteGrid(String fileName, String fileExt, int numRows, int numCols, int cnt, float xscroll, String yposition, int ydirection, int xseparationmin, int xseparationmax, int yseparationmin, int yseparationmax, float speed, float yanimation, int frameUpdateDelay, boolean centerHorizontal, String filter) {
        rows = numRows;
        columns = numCols;
        itemCount = cnt;
        scrollFactor = xscroll;
        tag = yposition;
        yDirection = ydirection;
        xSeparationMin = xseparationmin;
        xSeparationMax = xseparationmax;
        ySeparationMin = yseparationmin;
        ySeparationMax = yseparationmax;
        scrollSpeed = speed;
        verticalSpeed = yanimation;
        frameInterval = frameUpdateDelay;
        centered = centerHorizontal;

        baseName = fileName;
        extension = fileExt;

        if (filter.equals("linear")) {
            filterMode = TextureFilter.LINEAR;
        } else {
            filterMode = TextureFilter.NEAREST;
        }

        //initialize
        xPositions = new float[itemCount];
        yPositions = new float[itemCount];
        rowIndices = new int[itemCount];

        //create texture array
        grid = new Texture[rows][columns];

        for (int i = 0; i < rows; i++) {
            for (int t = 0; t < columns; t++) {
                grid[i][t] = new Texture();
            }
        }

        //frame index
        frameIndices = new int[itemCount];

        for (int i = 0; i < itemCount; i++) {
            frameIndices[i] = randomInt(0, columns-1);
        }

        currentTime = 0;
    }

    /**
     * Every item overlapping viewX..viewX+viewWidth horizontally is drawn at full opacity without
     * rotation; returns the number drawn.
     */
    int drawVisible(float offsetX, float viewX, float viewWidth, float offsetY) {
        int drawCount = 0;

        for(int i = 0; i < this.itemCount; i++) {
            float scaledWidth = grid[rowIndices[i]][frameIndices[i]].width * Settings.scale;
            float scaledHeight = grid[rowIndices[i]][frameIndices[i]].height * Settings.scale;
            float drawX = xPositions[i] + offsetX;
            float drawY = yPositions[i];

            if (drawX > viewX + viewWidth) {
                continue;
            }
            if (drawX + scaledWidth < viewX) {
                continue;
            }

            //draw
            SpriteHelper.renderer.bindTexture(grid[rowIndices[i]][frameIndices[i]].glId);
            SpriteHelper.renderer.drawQuad(drawX, drawY + offsetY, scaledWidth, scaledHeight, 0, 0, 0, 1.0f);

            drawCount++;
        }

        return drawCount;
    }

    public int randomInt(int min, int max) {
        return new Random().nextInt((max + 1) - min) + min;
    }

    void releaseTextures() {
        for (int i = 0; i < this.rows; i++) {
            for (int t = 0; t < this.columns; t++) {
                grid[i][t].release();
            }
        }
    }

    void initPositions(float x, float y, int rowStep, int minGap, int maxGap, int minRow, int maxRow) {
        //next horizontal position, carried over between items
        float nextX = x;

        for (int i = 0; i < this.itemCount; i++) {
            rowIndices[i] = randomInt(0, this.rows-1);

            float scaledWidth = this.grid[rowIndices[i]][0].width * Settings.scale;
            float scaledHeight = this.grid[rowIndices[i]][0].height * Settings.scale;

            // When centred, the carried x is ignored and items sit one scaled width apart around
            // x: 4 items 64 wide start at x-128, x-64, x and x+64.
            if (centered) {
                nextX = x - (this.itemCount * scaledWidth * 0.5f) + i * scaledWidth;
            }

            // With rowStep 1, scaled height 32 and randomInt(0, 3), y is y, y+32, y+64 or y+96.
            float itemY = rowStep * scaledHeight * randomInt(minRow, maxRow) + y;

            xPositions[i] = nextX;
            yPositions[i] = itemY;

            // The gap is a random whole multiple of this item's width: minGap 1 and maxGap 3 with
            // width 64 advance by 64, 128 or 192.
            nextX += scaledWidth * randomInt(minGap, maxGap);
        }
    }

    /**
     * Only a non-zero scrollSpeed enables scrolling. Each call shifts items by deltaX*scale,
     * whatever timeDiff is.
     */
    void updatePositions(long timeDiff, float deltaX, float deltaY, float startX, float rangeWidth, float bottom) {
        currentTime += timeDiff;
        boolean advanceFrame = false;

        // At most one frame step per call, applied to every item.
        if (currentTime - lastTick > frameInterval) {
            lastTick = currentTime;
            advanceFrame = true;
        }

        if (advanceFrame) {
            for (int i = 0; i < this.itemCount; i++) {
                frameIndices[i]++;

                if (frameIndices[i] >= this.columns) {
                    frameIndices[i] = 0;
                }
            }
        }

        if (this.scrollSpeed != 0) {
            for (int i = 0; i < this.itemCount; i++) {
                float scaledWidth = this.grid[rowIndices[i]][0].width * Settings.scale;

                xPositions[i] += deltaX * Settings.scale;

                if (this.centered) {
                    // Centred items wrap by the full span itemCount * width, which keeps their
                    // spacing: 4 items 64 wide around startX 500 span 372..628, so an item at 370
                    // jumps to 626.
                    if (xPositions[i] < startX  - (this.itemCount * scaledWidth * 0.5f)) {
                        xPositions[i] += this.itemCount * scaledWidth * 1.0f;
                    } else if (xPositions[i] > startX + (this.itemCount * scaledWidth * 0.5f)) {
                        xPositions[i] -= this.itemCount * scaledWidth * 1.0f;
                    }
                } else {
                    // An uncentred item jumps to the opposite end once fully past one, so the
                    // spacing between items is not kept.
                    if (xPositions[i] < startX - scaledWidth) {
                        xPositions[i] = startX + rangeWidth;
                    } else if (xPositions[i] > startX + rangeWidth) {
                        xPositions[i] = startX - scaledWidth;
                    }
                }
            }
        }
    }

    /**
     * The texture for row g and column t is named baseName_g_t.extension, both counted from 1.
     */
    void loadSprites(Context ctx) {
        int g, t;
        String fullPath = Environment.getExternalStorageDirectory().getPath() + "/LiveWallpaperMaker/";
        String fullName = fullPath + Settings.filePath;
        boolean useZip = fullName.toLowerCase(Locale.ROOT).endsWith(".zip");

        for (g = 0; g < this.rows; g++) {
            for (t = 0; t < this.columns; t++) {
                if (useZip) {
                    grid[g][t].loadFromZip(fullName, baseName + "_" + (g+1) + "_" + (t+1) + "." + this.extension, filterMode, true);
                } else {
                    grid[g][t].loadFromFile(fullName, baseName + "_" + (g+1) + "_" + (t+1) + "." + this.extension, filterMode, true);
                }
            }
        }
    }
}
