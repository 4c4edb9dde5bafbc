/*
 * Checks the semicolon-separated CSV that SessionExport builds for one session: the quoted name,
 * the session columns repeated on every row, and empty fields where a row has no lap or event.
 */
package com.lansabex.stopwatch.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.TimeZone;

import unnamed.ActionRecord;
import unnamed.Lap;
import unnamed.SessionRecord;

public class SessionExportTest {

    @Test
    public void csvQuotesTheNameAndFillsEmptyFields() {
        TimeZone zone = TimeZone.getDefault();
        // UTC makes savedAt 0 format as 1970-01-01T00:00:00.000Z; the old default zone is put back
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            SessionRecord session = new SessionRecord();
            session.name = "say \"hi\"";
            session.savedAt = 0;
            session.duration = 83_450;
            // Quotes inside the name are doubled, so say "hi" becomes "say ""hi""" in quotes, and
            // 83 450 ms formats as 01:23.450.
            String prefix = "\"say \"\"hi\"\"\";\"1970-01-01T00:00:00.000Z\";\"01:23.450\";";

            // Neither laps nor actions: the session row alone.
            assertEquals("Session;Saved at;Session time;Event;Lap;Lap time;Total time;Occurred at\r\n" + prefix + ";;;;\r\n",
                    SessionExport.toCsv(session, session.name, true, event -> event.type));

            session.laps.add(new Lap(3_000, 3_000, 1));
            session.actions.add(new ActionRecord("pause", 1_000, 5_000, 1));
            // The limit of −1 keeps the empty piece after the last CRLF, so row 0 is the header,
            // row 1 the lap and row 2 the action.
            String[] rows = SessionExport.toCsv(session, session.name, true, event -> event.type).split("\r\n", -1);
            assertEquals(prefix + "Lap;1;\"00:03.000\";\"00:03.000\";", rows[1]);
            assertEquals(prefix + "\"pause\";;;\"00:05.000\";\"1970-01-01T00:00:01.000Z\"", rows[2]);
            // Without actions shown only the lap row is left.
            assertEquals(3, SessionExport.toCsv(session, session.name, false, event -> event.type).split("\r\n", -1).length);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
