/*
 * Two plain constants with no fields or methods of their own.
 */
package works.neko.livewallpaperworkshop;

/**
 * Wallpaper phases; NONE means no phase change is pending.
 */
public enum IntroPhase {
    INTRO, NONE
}
