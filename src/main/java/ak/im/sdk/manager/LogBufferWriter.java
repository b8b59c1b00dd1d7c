/*
 * Sends each log line at once to the Android system log and keeps a timestamped copy in an
 * in-memory list. The list is appended to that day's file under the app's files directory when it
 * reaches 50 lines, or every three seconds by a daemon thread that the single instance starts.
 * flush takes the list's lines under its lock and releases it before the file write, so loggers
 * are not held up by disk I/O.
 */
package ak.im.sdk.manager;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ak.im.res.BroadcastHelper;

/**
 * Where the app's log goes: each line is shown in the system log and buffered, and the buffer is
 * appended to the day's log file (files/log/ak-yyyyMMdd.log) by a background thread, from where the
 * log can be uploaded.
 */
public class LogBufferWriter {
    private static final LogBufferWriter instance = new LogBufferWriter();
    private static final int FLUSH_LINES = 50;

    private final List<String> buffer = new ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe: lineTime is only used under the buffer lock, and
     * fileDay only inside the synchronized flush.
     */
    private final SimpleDateFormat lineTime = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private final SimpleDateFormat fileDay = new SimpleDateFormat("yyyyMMdd", Locale.US);

    private LogBufferWriter() {
        Thread flusher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread; after that only a full buffer triggers a
                    // write.
                    return;
                }
                flush();
            }
        }, "log-writer");
        flusher.setDaemon(true);
        flusher.start();
    }

    public static LogBufferWriter getInstance() {
        return instance;
    }

    /** level carries the level letter and the thread, e.g. "I-12-main". */
    public void writeToBuffer(String tag, String msg, String level) {
        int priority;
        // The first letter picks the priority, e.g. "W-12-main" gives WARN; a null or empty level
        // gives INFO.
        switch (level == null || level.isEmpty() ? 'I' : level.charAt(0)) {
            case 'E': priority = android.util.Log.ERROR; break;
            case 'W': priority = android.util.Log.WARN; break;
            case 'D': priority = android.util.Log.DEBUG; break;
            case 'V': priority = android.util.Log.VERBOSE; break;
            default: priority = android.util.Log.INFO; break;
        }
        android.util.Log.println(priority, tag == null ? "ak" : tag, msg == null ? "null" : msg);
        boolean full;
        synchronized (buffer) {
            buffer.add(lineTime.format(new Date()) + " " + level + " " + tag + ": " + msg);
            full = buffer.size() >= FLUSH_LINES;
        }
        // Called after leaving the lock, so the file write does not block other loggers.
        if (full) flush();
    }

    /** Appends the buffered lines to the day's log file. */
    public synchronized void flush() {
        List<String> lines;
        synchronized (buffer) {
            if (buffer.isEmpty()) return;
            lines = new ArrayList<>(buffer);
            buffer.clear();
        }
        Context context = BroadcastHelper.get();
        // Without a context the lines already taken from the buffer are dropped.
        if (context == null) return;
        File dir = new File(context.getFilesDir(), "log");
        if (!dir.exists() && !dir.mkdirs()) return;
        // The date is taken at flush time, so lines buffered just before midnight land in the next
        // day's file.
        File file = new File(dir, "ak-" + fileDay.format(new Date()) + ".log");
        try (FileWriter w = new FileWriter(file, true)) {
            for (String l : lines) w.write(l + "\n");
        } catch (IOException e) {
            android.util.Log.w("LogBufferWriter", "log file not written," + e.getMessage());
        }
    }
}
