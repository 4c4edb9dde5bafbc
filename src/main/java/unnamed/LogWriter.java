/*
 * Collects written characters and emits each completed line through Log.d. A newline sends the
 * buffered text and clears the buffer, while flush or close sends any unfinished line.
 */
package unnamed;

import android.util.Log;

import java.io.Writer;

/**
 * Writer that sends each written line to the debug log under the given tag.
 */
public final class LogWriter extends Writer {

    public final String tag;

    public StringBuilder buffer = new StringBuilder(128);

    public LogWriter(String tag) {
        this.tag = tag;
    }

    public final void flushBuffer() {
        // An empty buffer is skipped, so blank lines and repeated flushes produce no log entries.
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    @Override
    public void close() {
        flushBuffer();
    }

    @Override
    public void flush() {
        flushBuffer();
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        for (int i = 0; i < len; i += 1) {
            char c = cbuf[off + i];
            // The newline itself is never appended; a carriage return is kept as ordinary text.
            if (c == '\n') {
                flushBuffer();
            } else {
                buffer.append(c);
            }
        }
    }
}
