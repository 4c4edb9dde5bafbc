package unnamed;

/**
 * One stopwatch action of a session ("start", "pause", "resume", "stop"), as recorded by
 * AnalyticsLogger and shown by the session log. {@code time} is the wall-clock moment of the
 * action, {@code elapsed} the stopwatch time at that moment and {@code lapNumber} the laps taken
 * so far.
 */
public class ActionRecord {
    public String type;
    public long time;
    public long elapsed;
    public int lapNumber;

    public ActionRecord(String type, long time, long elapsed, int lapNumber) {
        this.type = type;
        this.time = time;
        this.elapsed = elapsed;
        this.lapNumber = lapNumber;
    }
}
