/*
 * Three plain constants with no fields or methods.
 */
package works.neko.livewallpaperworkshop;

/**
 * Scene transition states; NONE means no transition is pending.
 */
public enum TransitionPhase {
    START, END, NONE
}
