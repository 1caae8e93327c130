/*
 * Two plain constants, IN and OUT, with no fields or methods.
 */
package works.neko.livewallpaperworkshop;

/**
 * Direction of a fade.
 */
public enum Direction {
    IN, OUT
}
