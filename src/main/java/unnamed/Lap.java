package unnamed;

/**
 * One lap of a stopwatch run: its number, its own time and the total time when it was taken.
 * Stored as Gson JSON under "lapList" in the "MainActivity" preferences and inside saved sessions.
 */
public class Lap {
    private long lapTime;
    private long totalTime;
    private int number;

    public Lap(long lapTime, long totalTime, int number) {
        this.lapTime = lapTime;
        this.totalTime = totalTime;
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public long getLapTime() {
        return lapTime;
    }

    public long getTotalTime() {
        return totalTime;
    }
}
