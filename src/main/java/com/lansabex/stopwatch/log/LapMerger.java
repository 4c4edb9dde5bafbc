/*
 * Builds the row order used to show or export a session: laps in list order, optionally with
 * recorded events placed in by lap number.
 */
package com.lansabex.stopwatch.log;

import java.util.ArrayList;
import java.util.List;

import unnamed.Lap;
import unnamed.ActionRecord;

public abstract class LapMerger {
    //Intercala cada evento antes da volta em que ocorreu (se combineLapsEvents)
    public static List<MergedRow> mergeLapsWithEvents(List<Lap> laps, List<ActionRecord> events, boolean combineLapsEvents){
        List<MergedRow> merged = new ArrayList<>();
        int eventIndex = 0;

        // Events are taken strictly in list order, so they need ascending lapNumber; an event out
        // of order holds back the ones after it. Example: laps numbered 1 and 2 with events at 0,
        // 1 and 3 give E0, lap 1, E1, lap 2, E3.
        for (int lapIndex = 0;lapIndex < laps.size();lapIndex++){
            //eventos anteriores a esta volta
            while (combineLapsEvents && eventIndex < events.size() && (events.get(eventIndex).lapNumber < laps.get(lapIndex).getNumber())){
                merged.add(new MergedRow(-1,events.get(eventIndex)));
                eventIndex++;
            }

            merged.add(new MergedRow(lapIndex,null));
        }

        // Events at or beyond the last lap number, or all events when there are no laps, land at
        // the end.
        while (combineLapsEvents && eventIndex < events.size()){
            merged.add(new MergedRow(-1,events.get(eventIndex)));
            eventIndex++;
        }

        return merged;
    }

    /**
     * Only one field is meaningful per row: lap rows have a null event and event rows have index
     * -1. index is a position in the laps list, not the lap number.
     */
    public static final class MergedRow{
        public final int index;
        public final ActionRecord event;

        private MergedRow(int index, ActionRecord event){
            this.index = index;
            this.event = event;
        }
    }

}
