package monitor;

import com.oplus.nas.data.acc.executor.GameCelluarNetworkInfo;

/**
 * Retries the bind to the acceleration service: while the switch is on and nothing is bound, each
 * check runs the owner's refreshRunnable and arms the next one, with the delay doubling, until
 * MAX_RETRIES checks have been armed. The cap, delays and back-off are guessed.
 */
public final class Watchdog {
    public static final int MAX_RETRIES = 5;
    public static final long MAX_DELAY_MS = 60000;

    public final Scheduler scheduler;
    public int retryCount = 0;
    public long initialDelayMs = 5000;
    public long delayMs = initialDelayMs;

    public final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            GameCelluarNetworkInfo owner = scheduler.owner;
            synchronized (owner.lock) {
                if (owner.accelerateEnabled && !owner.isServiceBound) {
                    owner.refreshRunnable.run();
                    // a refused bind has armed the next check already
                    if (!owner.handler.hasCallbacks(this)) {
                        reset();
                    }
                }
            }
        }
    };

    public Watchdog(GameCelluarNetworkInfo owner) {
        this.scheduler = new Scheduler(owner);
    }

    /** Arms the next check after delayMs while retries remain. */
    public void reset() {
        scheduler.cancel(checkRunnable);
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            scheduler.owner.handler.postDelayed(checkRunnable, delayMs);
            delayMs = Math.min(delayMs * 2, MAX_DELAY_MS);
        }
    }

    public static final class Scheduler {
        public final GameCelluarNetworkInfo owner;

        Scheduler(GameCelluarNetworkInfo owner) {
            this.owner = owner;
        }

        public void cancel(Runnable runnable) {
            owner.handler.removeCallbacks(runnable);
        }
    }
}
