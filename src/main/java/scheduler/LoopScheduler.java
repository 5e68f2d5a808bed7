package scheduler;

/** The process-wide scheduler of the periodic speed loops. */
public final class LoopScheduler {
    private static final LoopScheduler INSTANCE = new LoopScheduler();

    public static LoopScheduler getInstance() {
        return INSTANCE;
    }
}
