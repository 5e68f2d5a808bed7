package tasks;

/**
 * A Runnable posted by several areas: run() does the work that {@code kind} names for the target
 * and its argument. Each area writes the kinds it posts.
 */
public final class DataInitTask implements Runnable {
    public final Object target;
    public final Object arg;
    public final int kind;

    public DataInitTask(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            default:
                break;
        }
    }
}
