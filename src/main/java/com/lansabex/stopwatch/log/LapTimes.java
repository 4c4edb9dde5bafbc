/*
 * Static helpers that derive numbers from recorded lap times: a null-tolerant difference, a
 * per-lap pairing of two sessions, and the min, max and average of one session's laps.
 */
package com.lansabex.stopwatch.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.Lap;
import unnamed.SessionRecord;

/**
 * Cálculos a partir dos tempos de volta de sessões.
 */
public abstract class LapTimes {
    /**
     * Null if either side is null; otherwise end minus start, so an end before the start gives a
     * negative value.
     */
    public static Long elapsedMillis(Long start, Long endTime) {
        if (start == null || endTime == null) return null;
        return endTime - start;
    }

    public static final class Span {
        public final int index; //número da volta
        public final Long start; //null se a volta não existe na primeira sessão
        public final Long end; //null se a volta não existe na segunda sessão

        private Span(int index,Long start,Long end){
            this.index = index;
            this.start = start;
            this.end = end;
        }
    }

    //emparelha os tempos de volta das duas sessões pelo número da volta
    public static List<Span> pairLapEvents(SessionRecord first, SessionRecord second){
        // The TreeMap keeps lap numbers ascending, so spans come out sorted whatever the order of
        // either laps list. With a duplicate lap number, the later lap's time replaces the earlier
        // one.
        TreeMap<Integer,Long []> pairs = new TreeMap<>();

        for(Lap start:first.laps){
            pairs.put(start.getNumber(),new Long [] {start.getLapTime(),null});
        }
        for(Lap end:second.laps){
            Long [] pair = pairs.get(end.getNumber());
            // A lap found only in the second session gets a fresh pair whose start stays null.
            // Example: laps 1 and 2 in the first and 2 and 3 in the second give spans 1 (t, null),
            // 2 (t, t) and 3 (null, t).
            if (pair == null){
                pair = new Long [2];
                pairs.put(end.getNumber(),pair);
            }
            pair[1] = end.getLapTime();
        }

        List<Span> spans = new ArrayList<>();
        for (Map.Entry<Integer,Long[]> e: pairs.entrySet()){
            spans.add(new Span(e.getKey(),e.getValue()[0],e.getValue()[1]));
        }

        return spans;
    }

    public static final class Stats {
        public final Long min;
        public final Long max;
        public final Long average;

        public Stats(SessionRecord session){
            // With no laps all three fields are null, so callers must handle null.
            if (session.laps.isEmpty()){
                min = null;
                max = null;
                average = null;
            }
            else {
                long minValue = Long.MAX_VALUE;
                // max starts at 0, so it is never below zero.
                long maxValue = 0;
                long sum = 0;

                for(Lap lap:session.laps){
                    minValue = Math.min(minValue,lap.getLapTime());
                    maxValue = Math.max(maxValue,lap.getLapTime());
                    sum += lap.getLapTime();
                }

                this.min = minValue;
                this.max = maxValue;
                // Integer division truncates: lap times 1000 and 1001 give an average of 1000.
                this.average = sum / session.laps.size();
            }

        }
    }

}
