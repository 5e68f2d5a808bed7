// Stands in for the log SDK's base logger: the file and console levels (-1 = off) and log type.
package logger;

public abstract class BaseLogger {
    private int fileLogLevel = -1;
    private int consoleLogLevel = -1;
    private int logType;

    public int getFileLogLevel() { return fileLogLevel; }
    public int getConsoleLogLevel() { return consoleLogLevel; }
    public int getLogType() { return logType; }
    public void setFileLogLevel(int level) { fileLogLevel = level; }
    public void setConsoleLogLevel(int level) { consoleLogLevel = level; }
    public void setLogType(int type) { logType = type; }

    public abstract void checkAndLog(String tag, String message, boolean toConsole, byte level);
}
