/*
 * Four plain constants, WAITING to STOPPED, with no fields or methods.
 */
package works.neko.livewallpaperworkshop;

/**
 * What a Fader update reports.
 */
public enum FadeState {
    WAITING, FADING, ENDING, STOPPED
}
