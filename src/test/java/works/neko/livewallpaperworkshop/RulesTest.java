/*
 * Steps Fader, SpriteGrid, ParticleSwarm and ParticleGrid by fixed millisecond deltas, with no
 * Android or GL context, and checks the resulting fades, wraps, turns, push-outs and respawns. The
 * grid and character helpers overwrite widths, positions and directions so each test fixes its own
 * geometry.
 */
package works.neko.livewallpaperworkshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The movement and fading rules, on plain objects. */
public class RulesTest {
  @Before
  public void setUp() {
    // Settings.scale is static and the surface tests elsewhere set it to 6; resetting it keeps the
    // pixel numbers here unscaled.
    Settings.scale = 1;
  }

  static SpriteGrid grid(int count, float width, boolean centered) {
    SpriteGrid grid = new SpriteGrid("s", "png", 1, 2, count, 1, "floor", -1, 1, 1, 1, 1, 1, 0, 60, centered, "nearest");
    grid.grid[0][0].width = width;
    return grid;
  }

  static ParticleSwarm character(float x, int direction) {
    ParticleSwarm swarm = new ParticleSwarm("c", "png", 1, 1, 50, 0.01f, "floor", "", 100, "nearest");
    swarm.sprites[0].width = 10;
    swarm.sprites[0].height = 4;
    swarm.xPositions[0] = x;
    swarm.directions[0] = direction;
    return swarm;
  }

  @Test
  public void faderWaitsThenFadesEndsAndStops() {
    Fader fader = new Fader();
    fader.start(Direction.IN, 0.5f, 0);
    assertEquals(0f, fader.alpha, 0);
    assertEquals(FadeState.FADING, fader.update(250));
    assertEquals(0.5f, fader.alpha, 1e-5);
    assertEquals(FadeState.ENDING, fader.update(250));
    assertEquals(1f, fader.alpha, 0);
    assertEquals(FadeState.STOPPED, fader.update(250));

    // The 10 ms past the 0.1 s delay are not carried over: the next 125 ms alone give 125 / 500 =
    // 0.25, so alpha is 0.75.
    fader.start(Direction.OUT, 0.5f, 0.1f);
    assertEquals(FadeState.WAITING, fader.update(110));
    assertEquals(1f, fader.alpha, 0);
    assertEquals(FadeState.FADING, fader.update(125));
    assertEquals(0.75f, fader.alpha, 1e-5);
  }

  @Test
  public void spriteGridsWrapAndAnimate() {
    SpriteGrid plain = grid(2, 10, false);
    plain.frameIndices = new int[] {0, 1};
    plain.xPositions = new float[] {-9, 50};
    // Moving by -2, -9 becomes -11, wholly left of 0 for width 10, and wraps to 100; 61 ms steps
    // each frame index once.
    plain.updatePositions(61, -2, 0, 0, 100, 0);
    assertArrayEquals(new float[] {100, 48}, plain.xPositions, 0);
    assertArrayEquals(new int[] {1, 0}, plain.frameIndices);
    plain.xPositions[1] = 99;
    // 99 + 2 = 101 passes 100 and wraps to -10; 1 ms changes no frame.
    plain.updatePositions(1, 2, 0, 0, 100, 0);
    assertEquals(-10f, plain.xPositions[1], 0);
    assertArrayEquals(new int[] {1, 0}, plain.frameIndices);

    SpriteGrid centred = grid(2, 10, true);
    centred.initPositions(500, 300, -1, 1, 1, 1, 1);
    assertArrayEquals(new float[] {490, 500}, centred.xPositions, 0);
    assertArrayEquals(new float[] {300, 300}, centred.yPositions, 0);
    centred.xPositions = new float[] {491, 509};
    // The two centred items span 490 to 510; 509 + 2 = 511 leaves that span and comes back 20
    // lower, at 491.
    centred.updatePositions(1, 2, 0, 500, 100, 0);
    assertArrayEquals(new float[] {493, 491}, centred.xPositions, 0);
  }

  @Test
  public void charactersTurnAtTheWorldEdgesAndFadeIn() {
    ParticleSwarm left = character(1, -1);
    // 200 ms at 0.01 takes x from 1 to -1, past 0, so the character turns; y is the floor 500
    // minus the height 4.
    left.updateHorizontal(200, 0, 100, 500);
    assertEquals(-1f, left.xPositions[0], 1e-5);
    assertEquals(1, left.directions[0]);
    assertEquals(496f, left.yPositions[0], 0);
    assertTrue(left.active[0]);
    assertEquals(0.4f, left.alphaFaders[0].alpha, 1e-5);

    ParticleSwarm right = character(89, 1);
    right.updateWave(200, 0, 100, 500, 10);
    assertEquals(-1, right.directions[0]);
    assertEquals(500 + 15 * (float) Math.sin(0.91f), right.yPositions[0], 1e-3);
  }

  @Test
  public void betweenCharactersArePushedOutOfSprites() {
    SpriteGrid trees = grid(1, 20, false);
    trees.xPositions[0] = 50;
    ParticleSwarm inLeft = character(55, 1);
    // With 0 ms nothing moves: 55 to 65 lies inside the tree's 50 to 70 and goes to 70, while 45
    // to 55 crosses its left edge and goes to 40, the edge minus width 10.
    inLeft.updateBounded(0, 0, 200, trees);
    assertEquals(70f, inLeft.xPositions[0], 0);
    assertEquals(-1, inLeft.directions[0]);
    assertTrue(inLeft.active[0]);

    ParticleSwarm inRight = character(45, 1);
    inRight.updateBounded(0, 0, 200, trees);
    assertEquals(40f, inRight.xPositions[0], 0);
    assertEquals(-1, inRight.directions[0]);

    ParticleSwarm clear = character(100, 1);
    clear.updateBounded(0, 0, 200, trees);
    assertFalse(clear.active[0]);
  }

  @Test
  public void particlesFadeOutMoveThenFadeIn() {
    ParticleGrid particles = new ParticleGrid("p", "png", 1, 1, 1, 1, 0, 0, 60, "nearest");
    particles.visible[0] = true;
    particles.fades[0] = 0.3f;
    particles.fadeSteps[0] = 0.5f;
    particles.xPositions[0] = 500;
    // 0.3 minus the step 0.5 clamps to 0, hiding the particle and placing it anew within x 10 to
    // 30 and y 100 to 140, plus the 2 and 3 passed in.
    particles.update(16, 2, 3, 10, 20, 100, 40);
    assertFalse(particles.visible[0]);
    assertEquals(0f, particles.fades[0], 0);
    assertTrue(particles.xPositions[0] >= 12 && particles.xPositions[0] <= 32);
    assertTrue(particles.yPositions[0] >= 103 && particles.yPositions[0] <= 143);
    particles.update(16, 0, 0, 10, 20, 100, 40);
    assertEquals(0.5f, particles.fades[0], 0);
    particles.update(16, 0, 0, 10, 20, 100, 40);
    assertEquals(1f, particles.fades[0], 0);
    assertTrue(particles.visible[0]);
  }
}
