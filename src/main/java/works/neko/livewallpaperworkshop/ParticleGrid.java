/*
 * Animates spriteCount sprites that each show one texture from a grid of rows by columns cells. A
 * sprite's row stays fixed, and its column is its animation frame. The constructor allocates the
 * cells and the per-sprite arrays, and loadSprites fills the textures from the current theme.
 * randomizeSprites must run before update and draw show anything, because until then every opacity
 * and fade step is 0. Each update adds elapsed time, steps frames on an interval, fades sprites
 * out and back in, and moves them. draw shifts the sprites by the scroll offset and renders each
 * at its opacity.
 */
package works.neko.livewallpaperworkshop;

import android.content.Context;
import android.os.Environment;

import java.util.Locale;
import java.util.Random;

public class ParticleGrid {

	/**
	 * These defaults are always replaced by the constructor.
	 */
	int spriteCount = 1;
	int rows = 1;
	int columns = 1;
	float scrollFactor = 100.0f/32.0f;
	float scrollSpeed = 0;
	float verticalSpeed = 0;
	int frameInterval = 60;

	String baseName;
	String extension;
	TextureFilter filterMode;
	
	/**
	 * Indexed [row][column]; sprite i draws cells[rowIndices[i]][columnIndices[i]].
	 */
	Texture cells[][] = null;

	int[] rowIndices = null;
	int[] columnIndices = null;
	float[] xPositions = null;
	float[] yPositions = null;
	/**
	 * Opacity per sprite, from 0 to 1, passed as drawQuad's last argument.
	 */
	float[] fades = null;
	float[] fadeSteps = null;
	/**
	 * True while a sprite fades out, false while it fades back in.
	 */
	boolean[] visible = null;

	/**
	 * Sum of every deltaMillis; lastFrameTime is its value at the last frame step and starts at 0.
	 */
	long elapsed;
	long lastFrameTime;
	
	ParticleGrid(String baseName, String extension, int rows, int columns,
			int spriteCount, float scrollFactor, float scrollSpeed, float verticalSpeed, int frameInterval, String filterMode) {
		this.rows = rows;
		this.columns = columns;
		this.spriteCount = spriteCount;
		this.scrollFactor = scrollFactor;
		this.scrollSpeed = scrollSpeed;
		this.verticalSpeed = verticalSpeed;
		this.frameInterval = frameInterval;

		this.baseName = baseName;
		this.extension = extension;
		// Any value other than "linear" selects NEAREST.
		this.filterMode = (filterMode.equals("linear") ? TextureFilter.LINEAR : TextureFilter.NEAREST);
		
		// Every sprite stays on row 0 until randomizeSprites is called.
		rowIndices = new int[spriteCount];
		cells = new Texture[rows][columns];
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				cells[row][column] = new Texture();
			}
		}

		// Random start columns keep the sprites out of step with each other's animation.
		columnIndices = new int[spriteCount];
		for (int i = 0; i < spriteCount; i++) {
			columnIndices[i] = randomInt(0, columns - 1);
		}

		this.elapsed = 0;
		xPositions = new float[spriteCount];
		yPositions = new float[spriteCount];
		fades = new float[spriteCount];
		fadeSteps = new float[spriteCount];
		visible = new boolean[spriteCount];
	}

	public int draw(float scrollX) {
		int drawn = 0;
		for (int i = 0; i < spriteCount; i++) {
			// Size is the cell's texture size times Settings.scale, e.g. a 16 by 16 cell at scale
			// 4 draws 64 by 64.
			float scaledWidth = cells[rowIndices[i]][columnIndices[i]].width * Settings.scale;
			float scaledHeight = cells[rowIndices[i]][columnIndices[i]].height * Settings.scale;
			// The scroll offset is applied only when drawing and is never stored, so positions
			// change only through update.
			float d = scrollFactor * scrollX * Settings.scale;
			
			SpriteHelper.renderer.bindTexture(cells[rowIndices[i]][columnIndices[i]].glId);
			// E.g. scrollFactor 2, scrollX -1.625 and scale 4 shift every sprite by -13 px.
			SpriteHelper.renderer.drawQuad(xPositions[i] + d, yPositions[i], scaledWidth, scaledHeight, 0, 0, 0, fades[i]);
			
			drawn += 1;
		}

		// Always equals spriteCount.
		return drawn;
	}

	/**
	 * Returns min to max inclusive, e.g. randomInt(30, 150) picks one of 121 values. max must be
	 * at least min or Random.nextInt throws, so rows and columns must be at least one.
	 */
	public int randomInt(int min, int max) {
		// This quick and dirty function returns a pseudo-random value between min & max inclusive
		return new Random().nextInt((max + 1) - min) + min;	
	}
	
	/**
	 * Releases every cell, so it relies on the constructor having filled the whole grid.
	 */
	void releaseTextures() {
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				cells[row][column].release();
			}
		}
	}

	/**
	 * Bounds are cast to int before picking, so fractional bounds are truncated and positions are
	 * whole numbers.
	 */
	void randomizeSprites(float minx, float width, float miny, float height) {
		for (int i = 0; i < spriteCount; i++) {
			rowIndices[i] = randomInt(0, rows - 1);

			// minx 10 and width 100 give 10 to 110.
			xPositions[i] = randomInt((int) minx, (int) (minx + width));
			yPositions[i] = randomInt((int) miny, (int) (miny + height));

			// Start opacity is 1/1 to 1/10, and each update moves it by 1/30 to 1/150, so a full
			// fade takes 30 to 150 updates.
			fades[i] = 1.0f / randomInt(1, 10);
			fadeSteps[i] = 1.0f / randomInt(30, 150);
			visible[i] = true;
		}
	}

	/**
	 * deltaX and deltaY are scaled by Settings.scale; the bounds give where hidden sprites
	 * reappear, as in randomizeSprites.
	 */
	void update(long deltaMillis, float deltaX, float deltaY, float minx, float width, float miny, float height) {
		this.elapsed += deltaMillis;

		// See if it's time to display the next frame
		boolean doAnimation = false;
		// At most one frame is advanced per update, however many intervals have passed.
		if (this.elapsed - this.lastFrameTime > this.frameInterval) {
			// E.g. frameInterval 60 and 50 ms updates: elapsed 50 does not step, 100 steps and
			// sets lastFrameTime 100, 150 does not, 200 steps.
			this.lastFrameTime = this.elapsed;
			doAnimation = true;
		}

		// Advance each sprite's animation frame
		if (doAnimation) {
			for (int i = 0; i < spriteCount; i++) {
				// Advance to the next column and reset to start if at the end
				columnIndices[i] += 1;
				// E.g. with 4 columns the frames run 0, 1, 2, 3, 0.
				if (columnIndices[i] >= columns) columnIndices[i] = 0;
			}
		}

		for (int i = 0; i < spriteCount; i++) {
			// E.g. opacity 0.5 with step 0.02 reaches 0 after about 25 updates, then takes 50
			// updates to climb back to 1.
			if (visible[i]) {
				// Fade out
				fades[i] -= fadeSteps[i];
				// A faded-out sprite is moved while hidden, then fades back in until its opacity
				// is clamped at 1.
				if (fades[i] <= 0) {
					// This sprite has been faded out now, reposition it and mark not visible
					xPositions[i] = randomInt((int) minx, (int) (minx + width));
					yPositions[i] = randomInt((int) miny, (int) (miny + height));	

					fades[i] = 0.0f;
					visible[i] = false;
				}
			} else {
				// Fade back in
				fades[i] += fadeSteps[i];
				if (fades[i] >= 1) {
					fades[i] = 1;
					visible[i] = true;
				}
			}
			
			// Hidden sprites move too, e.g. deltaX 0.5 at scale 4 moves 2 px per update.
			xPositions[i] += (deltaX * Settings.scale);
			yPositions[i] += (deltaY * Settings.scale);
		}
	}

	/* Loads each cell's texture from the wallpaper's zip file or folder */
	void loadSprites(Context context) {
		// Settings.filePath is appended as it stands, so it names the theme chosen in Preferences,
		// either a folder or a .zip file.
		String path = Environment.getExternalStorageDirectory().getPath() 
				+ "/LiveWallpaperMaker/"
				+ Settings.filePath;
		// Locale.ROOT keeps the suffix check independent of the device language.
		boolean isZip = path.toLowerCase(Locale.ROOT).endsWith(".zip");
		
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {	
				// File names are 1-based, e.g. base "sprite", extension "png", row 0 and column 2
				// load "sprite_1_3.png".
				if (isZip)
					cells[row][column].loadFromZip(path, baseName + "_" + (row + 1) + "_" + (column + 1) + "." + extension, filterMode, true);
				else
					cells[row][column].loadFromFile(path, baseName + "_" + (row + 1) + "_" + (column + 1) + "." + extension, filterMode, true);
			}
		}
	}
}
