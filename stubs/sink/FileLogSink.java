// Stands in for the log SDK's file sink: appends one line per entry to its file.
package sink;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogSink implements LogSink {
    private final File file;

    public FileLogSink(File file) {
        this.file = file;
    }

    public void writeLog(String tag, String msg, byte level, int type) {
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(type + " " + level + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
