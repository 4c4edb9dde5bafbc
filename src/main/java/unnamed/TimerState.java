package unnamed;

/**
 * The current timer's run state (TimerFragment2.timerState), stored by name() where it is kept.
 */
public enum TimerState {
    RUNNING,
    PAUSED,
    STOPPED
}
