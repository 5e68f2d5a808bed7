// Stands in for the log SDK's log sink.
package sink;

public interface LogSink {
}
