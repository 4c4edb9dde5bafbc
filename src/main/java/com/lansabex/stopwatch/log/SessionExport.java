/*
 * Turns one saved session into shareable text, either as semicolon-separated CSV or as readable
 * lines. Both formats walk the rows from LapMerger.mergeLapsWithEvents. Each row is written either
 * from the lap at the row's index or through the caller's EventLabeler, with times formatted by
 * SessionRecord.formatDuration.
 */
package com.lansabex.stopwatch.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.Lap;
import unnamed.ActionRecord;
import unnamed.SessionRecord;

public abstract class SessionExport {
    public interface EventLabeler {
        String label(ActionRecord event);
    }

    /**
     * Wraps the value in double quotes and doubles each inner quote, so a"b becomes "a""b"; value
     * must not be null.
     */
    public static String csvQuote(String value){
        return '"' + value.replace("\"", "\"\"") + '"';
    }
    //CSV string
    public static String toCsv(SessionRecord session,String dialogTitle,boolean combineLapsEvents, EventLabeler eventLabeler)
    {
        // Eight columns separated by semicolons, with CRLF line ends; every row below must produce
        // exactly these eight fields.
        StringBuilder s = new StringBuilder("Session;Saved at;Session time;Event;Lap;Lap time;Total time;Occurred at\r\n");

        // ISO-8601 with milliseconds and zone offset; Locale.ROOT keeps the digits and symbols the
        // same whatever the device language.
        DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
        // prefix fills the first three columns and already ends in a separator, so each row only
        // adds the last five.
        String prefix = csvQuote(dialogTitle)+';'
                + csvQuote(dateFormat.format(new Date(session.savedAt)))+';'
                + csvQuote(SessionRecord.formatDuration(session.duration))+';';

        // Cada linha exportada é uma volta ou um evento
        List<LapMerger.MergedRow> rows = LapMerger.mergeLapsWithEvents(session.laps,session.actions,combineLapsEvents);
        // With neither laps nor events, four separators after the prefix leave the last five
        // columns empty.
        if (rows.isEmpty()){
            //nem voltas nem eventos: só a linha da sessão
            s.append(prefix).append(";;;;\r\n");
        }

        // Linhas de volta ou de evento
        for (LapMerger.MergedRow row:rows){
            s.append(prefix);
            if (row.event != null){
                // Event rows leave Lap and Lap time empty and put the event's elapsed time under
                // Total time.
                s.append(csvQuote(eventLabeler.label(row.event)))
                        //Event;Lap;Lap time;Total time;Occurred at
                        .append(";;;")
                        .append(csvQuote(SessionRecord.formatDuration(row.event.elapsed)))
                        .append(';')
                        .append(csvQuote(dateFormat.format(new Date(row.event.time))));
            }else {
                Lap lap = session.laps.get(row.index);
                // The lap number goes in unquoted, and the trailing separator leaves Occurred at
                // empty.
                s.append("Lap")//event label
                        //Event;Lap;Lap time;Total time;Occurred at
                        .append(';').append(lap.getNumber())
                        .append(';').append(csvQuote(SessionRecord.formatDuration(lap.getLapTime())))
                        .append(';').append(csvQuote(SessionRecord.formatDuration(lap.getTotalTime())))
                        .append(';');
            }
            s.append("\r\n");
        }

        return s.toString();
    }

    //formatação String Text
    public static String toText(SessionRecord session,String dialogTitle,String totalLabel,
                         String lapLabelFormat, boolean combineLapsEvents,EventLabeler eventLabeler){

        // Unlike the CSV, dates here use the device's default-locale date-time format.
        StringBuilder s = new StringBuilder(dialogTitle)
                .append('\n')
                .append(DateFormat.getDateTimeInstance().format(new Date(session.savedAt)))
                .append('\n')
                .append(totalLabel)
                .append(": ")
                .append(SessionRecord.formatDuration(session.duration))
                .append('\n');

        for (LapMerger.MergedRow row: LapMerger.mergeLapsWithEvents(session.laps,session.actions,combineLapsEvents)){
            if (row.event != null) {
                s.append(eventLabeler.label(row.event))
                        .append(": ")
                        .append(SessionRecord.formatDuration(row.event.elapsed))
                        .append(" · ")
                        .append(DateFormat.getDateTimeInstance().format(new Date(row.event.time)))
                        .append('\n');
            }
            else {
                Lap lap = session.laps.get(row.index);
                // lapLabelFormat is appended as-is, then a space and the lap number, giving lines
                // like label 3: lap time / total time.
                s.append(lapLabelFormat)
                        .append(' ').append(lap.getNumber())
                        .append(": ").append(SessionRecord.formatDuration(lap.getLapTime()))
                        .append(" / ").append(SessionRecord.formatDuration(lap.getTotalTime()))
                        .append('\n');
            }
        }
        return s.toString();
    }


}
