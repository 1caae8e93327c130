/*
 * ParticleGrid picks LINEAR only for the exact string "linear" and NEAREST for anything else.
 */
package works.neko.livewallpaperworkshop;

/**
 * Texture sampling filter.
 */
public enum TextureFilter {
    NEAREST, LINEAR
}
