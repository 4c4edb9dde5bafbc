package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A stopwatch session saved by LapStore when the stopwatch is reset: its laps, the actions taken
 * while it ran, its duration and when it ended.
 */
public class SessionRecord {
    public long id;
    public String name = "";
    public List<Lap> laps = new ArrayList<>();
    public List<ActionRecord> actions = new ArrayList<>();
    /**
     * Stopwatch time of the session in milliseconds.
     */
    public long duration;
    /**
     * Wall-clock time at which the session ended.
     */
    public long endTime;
    /**
     * Wall-clock time at which the session was saved.
     */
    public long savedAt;
    public int lapCount;

    /**
     * Formats a duration in milliseconds as h:mm:ss.SSS, or mm:ss.SSS under an hour. For example,
     * 83,450 gives "01:23.450" and 3,723,004 gives "1:02:03.004".
     */
    public static String formatDuration(long millis) {
        long value = Math.max(0, millis);
        long hours = value / 3_600_000L;
        long minutes = (value / 60_000L) % 60;
        long seconds = (value / 1000L) % 60;
        long rest = value % 1000L;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d.%03d", hours, minutes, seconds, rest);
        }
        return String.format(Locale.ROOT, "%02d:%02d.%03d", minutes, seconds, rest);
    }
}
