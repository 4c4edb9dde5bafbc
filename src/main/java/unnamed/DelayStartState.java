package unnamed;

/**
 * The state of a delayed start countdown, stored in preferences by name() under
 * "DELAY_START_STATE" (stopwatch) and "TIMER_DELAY_START_STATE" (timer).
 */
public enum DelayStartState {
    /** No countdown. */
    INACTIVE,
    /** Counting down on screen. */
    RUNNING,
    /** Counting down stopped before the end. */
    STOPPED,
    /** The countdown reached zero and started the stopwatch or timer. */
    FINISHED,
    /** Counting down while the page is not in the foreground. */
    IN_BACKGROUND
}
