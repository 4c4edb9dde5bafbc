package unnamed;

/**
 * The stopwatch's run state, stored in preferences by name() under "STOPWATCH_STATE".
 */
public enum StopwatchState {
    RUNNING,
    PAUSED,
    STOPPED
}
