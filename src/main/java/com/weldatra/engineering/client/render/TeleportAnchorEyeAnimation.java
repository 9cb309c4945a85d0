/*
 * Animates an eye's lid, iris and gaze from a time value, with one instance per seed. sample is
 * the only entry point. The first call snaps to open or closed, and each later change of the
 * requested state starts an eased lid transition. Once the eye is fully open, blinks and sideways
 * glances are timed by hashing the seed with per-event sequence counters. Timers are only compared
 * against the time passed in, so nothing progresses between calls.
 */
package com.weldatra.engineering.client.render;

final class TeleportAnchorEyeAnimation {
    /**
     * Lid stages run from 0 (closed) to 5 (open). Gaze stages run from 0 to 4, with 2 as centre.
     */
    static final int CLOSED_STAGE = 0;
    static final int OPEN_STAGE = 5;
    static final int LEFT_GAZE_STAGE = 0;
    static final int CENTER_GAZE_STAGE = 2;
    static final int RIGHT_GAZE_STAGE = 4;

    private static final double OPEN_DURATION = 10.0;
    private static final double CLOSE_DURATION = 8.0;
    private static final double BLINK_DURATION = 9.0;
    private static final double DOUBLE_BLINK_GAP = 3.0;
    private static final double GAZE_STEP_DURATION = 2.0;
    private static final double GAZE_HOLD_MINIMUM = 18.0;
    private static final double GAZE_IDLE_MINIMUM = 50.0;
    private static final long BLINK_SALT = -7046029254386353131L;
    private static final long GAZE_SALT = -3335678366873096957L;

    private final long seed;
    private boolean initialized;
    private boolean active;
    private double transitionStart;
    private double transitionFrom;
    private double transitionTarget;
    private double transitionDuration;
    /**
     * Infinity means nothing is scheduled, and NaN means no blink or glance is in progress.
     * blinkStage and gazeStage test for exactly these values.
     */
    private double nextBlink = Double.POSITIVE_INFINITY;
    private double blinkStart = Double.NaN;
    private boolean doubleBlink;
    private int blinkSequence;
    private double nextGaze = Double.POSITIVE_INFINITY;
    private double gazeStart = Double.NaN;
    private double gazeHoldDuration;
    private int gazeDirection;
    private int gazeSequence;

    TeleportAnchorEyeAnimation(long seed) {
        this.seed = seed;
    }

    /**
     * Blinks and glances run only after a transition to active has finished. While the lid opens
     * or closes, the gaze stays centred and the lid follows the eased openness. irisVisible stays
     * true while a closing lid is above stage 0.
     */
    Sample sample(boolean requestedActive, double animationTime) {
        initialize(requestedActive, animationTime);
        if (requestedActive != active) {
            beginTransition(requestedActive, animationTime);
        }

        double openness = transitionOpenness(animationTime);
        // Example: opening from 0 over 10 units, at 5 units the progress is 0.5, eased to 0.5,
        // openness is 2.5, and that rounds to lid stage 3.
        int lidStage = clampStage((int) Math.round(openness));
        if (active && transitionFinished(animationTime)) {
            lidStage = blinkStage(animationTime);
        }

        // Cycles four iris frames of 12 units each, shifted by a per-seed offset of 0 to 47. For
        // example, with offset 0 at time 30, floor(2.5) = 2, so frame 2.
        int irisFrame = Math.floorMod((int) Math.floor((animationTime + irisOffset()) / 12.0), 4);
        int gazeStage = active && transitionFinished(animationTime) ? gazeStage(animationTime) : CENTER_GAZE_STAGE;
        return new Sample(lidStage, irisFrame, gazeStage, active || lidStage > CLOSED_STAGE);
    }

    /**
     * Sets no transition, so the first sample shows the requested state at once instead of
     * animating from closed.
     */
    private void initialize(boolean requestedActive, double animationTime) {
        if (initialized) {
            return;
        }
        initialized = true;
        active = requestedActive;
        transitionStart = animationTime;
        transitionFrom = requestedActive ? OPEN_STAGE : CLOSED_STAGE;
        transitionTarget = transitionFrom;
        transitionDuration = 0.0;
        if (active) {
            scheduleBlink(animationTime);
            scheduleGaze(animationTime);
        }
    }

    /**
     * Starting from the current openness lets a reversal mid-transition continue from where the
     * lid is. Pending blinks and glances are cleared, and when opening they are rescheduled from
     * the end of the opening.
     */
    private void beginTransition(boolean requestedActive, double animationTime) {
        double current = transitionOpenness(animationTime);
        active = requestedActive;
        transitionStart = animationTime;
        transitionFrom = current;
        transitionTarget = requestedActive ? OPEN_STAGE : CLOSED_STAGE;
        transitionDuration = requestedActive ? OPEN_DURATION : CLOSE_DURATION;
        blinkStart = Double.NaN;
        nextBlink = Double.POSITIVE_INFINITY;
        gazeStart = Double.NaN;
        nextGaze = Double.POSITIVE_INFINITY;
        if (requestedActive) {
            scheduleBlink(animationTime + OPEN_DURATION);
            scheduleGaze(animationTime + OPEN_DURATION);
        }
    }

    private double transitionOpenness(double animationTime) {
        if (transitionDuration <= 0.0) {
            return transitionTarget;
        }
        double progress = clamp((animationTime - transitionStart) / transitionDuration, 0.0, 1.0);
        double eased = progress * progress * (3.0 - 2.0 * progress);
        return transitionFrom + (transitionTarget - transitionFrom) * eased;
    }

    private boolean transitionFinished(double animationTime) {
        return transitionDuration <= 0.0 || animationTime >= transitionStart + transitionDuration;
    }

    private int blinkStage(double animationTime) {
        if (Double.isNaN(blinkStart)) {
            if (animationTime < nextBlink) {
                return OPEN_STAGE;
            }
            blinkStart = animationTime;
            // One in five hash residues gives a double blink.
            doubleBlink = Math.floorMod(mix(seed + blinkSequence * BLINK_SALT), 5L) == 0L;
        }

        double elapsed = animationTime - blinkStart;
        int first = blinkStageAt(elapsed);
        if (first >= 0) {
            return first;
        }
        if (doubleBlink) {
            // The second blink starts 12 units in (9 for the blink plus 3 for the gap), so it
            // spans elapsed 12 to 21, and elapsed 9 to 12 shows the lid open.
            int second = blinkStageAt(elapsed - BLINK_DURATION - DOUBLE_BLINK_GAP);
            if (elapsed < BLINK_DURATION + DOUBLE_BLINK_GAP) {
                return OPEN_STAGE;
            }
            if (second >= 0) {
                return second;
            }
        }

        // Reached once the whole blink is over. Bumping the counter makes the next schedule and
        // the next double-blink choice hash differently.
        blinkStart = Double.NaN;
        blinkSequence++;
        scheduleBlink(animationTime);
        return OPEN_STAGE;
    }

    // Lid stage during a single blink, or -1 outside of it.
    private static int blinkStageAt(double elapsed) {
        if (elapsed < 0.0) {
            return -1;
        }
        if (elapsed < 1.5) {
            return 4;
        }
        if (elapsed < 3.0) {
            return 2;
        }
        if (elapsed < 6.0) {
            return 0;
        }
        if (elapsed < 7.5) {
            return 2;
        }
        if (elapsed < BLINK_DURATION) {
            return 4;
        }
        return -1;
    }

    private void scheduleBlink(double animationTime) {
        long mixed = mix(seed ^ (BLINK_SALT * (blinkSequence + 1L)));
        // The next blink lands 80 to 180 units after the given time.
        nextBlink = animationTime + 80.0 + Math.floorMod(mixed, 101L);
    }

    private int gazeStage(double animationTime) {
        if (Double.isNaN(gazeStart)) {
            if (animationTime < nextGaze) {
                return CENTER_GAZE_STAGE;
            }
            beginGaze(animationTime);
        }

        double elapsed = animationTime - gazeStart;
        // Direction -1 gives near stage 1 and far stage 0, and +1 gives 3 and 4. A glance lasts 4
        // units plus the hold.
        int nearStage = CENTER_GAZE_STAGE + gazeDirection;
        int farStage = CENTER_GAZE_STAGE + gazeDirection * 2;
        if (elapsed < GAZE_STEP_DURATION) {
            return nearStage;
        }
        if (elapsed < GAZE_STEP_DURATION + gazeHoldDuration) {
            return farStage;
        }
        if (elapsed < GAZE_STEP_DURATION * 2.0 + gazeHoldDuration) {
            return nearStage;
        }

        gazeStart = Double.NaN;
        gazeSequence++;
        scheduleGaze(animationTime);
        return CENTER_GAZE_STAGE;
    }

    private void beginGaze(double animationTime) {
        long directionSeed = mix(seed ^ (GAZE_SALT * (gazeSequence + 1L)));
        gazeDirection = (directionSeed & 1L) == 0L ? -1 : 1;
        // The hold is 18 to 42 units. Hashing directionSeed again keeps the hold apart from the
        // bit that picked the direction.
        gazeHoldDuration = GAZE_HOLD_MINIMUM + Math.floorMod(mix(directionSeed), 25L);
        gazeStart = animationTime;
    }

    private void scheduleGaze(double animationTime) {
        long mixed = mix(seed + (GAZE_SALT * (gazeSequence + 1L)));
        // Glances are 50 to 120 units apart.
        nextGaze = animationTime + GAZE_IDLE_MINIMUM + Math.floorMod(mixed, 71L);
    }

    private int irisOffset() {
        // XORs the seed's two 32-bit halves, so all 64 bits affect the offset.
        return Math.floorMod((int) (seed ^ (seed >>> 32)), 48);
    }

    private static int clampStage(int stage) {
        return Math.max(CLOSED_STAGE, Math.min(OPEN_STAGE, stage));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    // SplitMix64 finalizer.
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * irisFrame is always 0 to 3.
     */
    record Sample(int lidStage, int irisFrame, int gazeStage, boolean irisVisible) {
    }
}
