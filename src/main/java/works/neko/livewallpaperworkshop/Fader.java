package works.neko.livewallpaperworkshop;

/**
 * Handles fading in and out.
 */

public class Fader {
    Direction mode;
    float alpha = 1f;
    float timeLeft = 0f;
    float fadeRate = 0f;
    float delayLeft = 0f;
    float delayRate = 0f;

    /**
     * Advances the delay first, then the fade. Returns WAITING while delayed, FADING while under
     * way, ENDING on the one tick the fade completes, then STOPPED.
     */
    public FadeState update(long timeDelta) {
        if (delayLeft > 0) {
            delayLeft -= delayRate * timeDelta;

            if (delayLeft <= 0) {
                delayLeft = 0;
            }

            // The tick that uses up the delay still reports WAITING, so fading starts on the next
            // call.
            return FadeState.WAITING;
        } else if (timeLeft > 0) {
            timeLeft -= fadeRate * timeDelta;

            // alpha is the share of the 60 units used so far, e.g. IN with 15 left gives 0.75.
            // Without a mode, alpha is left unchanged.
            if (mode == Direction.IN) {
                //fading in so alpha goes from 0 to 1
                alpha = 1f - (timeLeft / 60f );
            } else if (mode == Direction.OUT) {
                //fading out so alpha goes from 1 to 0
                alpha =  (timeLeft / 60f);
            }

            if (alpha > 1.0f) {
                alpha = 1.0f;
            } else if (alpha < 0.0f) {
                alpha = 0.0f;
            }

            if (timeLeft <= 0) {
                timeLeft = 0;
                return FadeState.ENDING;
            } else {
                return FadeState.FADING;
            }
        } else {
            return FadeState.STOPPED;
        }
    }

    public void start(Direction m, float duration, float delay) {
        final float maxTime = 60f;
        mode = m;
        timeLeft = maxTime;     //time left to finish fading
        // The 60 units drain at 0.06/duration per time unit, so a fade lasts duration*1000 units:
        // 0.5 gives 500.
        fadeRate = 0.06f / duration;     //fade rate per unit of time;

        if (delay > 0) {
            delayLeft = maxTime;
            delayRate = 0.06f / delay;     //delay rate per unit of time;
        } else {
            // A zero delayLeft skips the waiting branch, so this rate is never read.
            delayLeft = 0;
            delayRate = 100f;
        }

        if (mode == Direction.IN) {
            //we are fading in so initial alpha is 0
            alpha = 0f;
        } else if (mode == Direction.OUT) {
            //we are fading out so initial alpha is 1
            alpha = 1f;
        }
    }
}
