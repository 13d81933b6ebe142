package se.fennevik.fixt.engine.async;

/**
 * A task for usage with a timer.
 */
public abstract class TimerTask implements Comparable<TimerTask> {
    /**
     * TimerTask sorting depends on the execution time.
     */
    public final long executionTime;

    /**
     * 
     * Constructor
     * 
     * @param executionTime
     *            the time (in milliseconds) when this task should be executed.
     */
    public TimerTask(long executionTime) {
        // Absolute time in milliseconds, as from System.currentTimeMillis(). It is final, so a
        // task's place in a sorted queue never changes.
        this.executionTime = executionTime;
    }

    /**
     * Executes this task.
     */
    public abstract void execute();

    public synchronized int compareTo(TimerTask t) {
        // The earlier time sorts first and equal times compare as 0. An explicit comparison is
        // used because subtracting two longs could overflow an int result.
        return executionTime == t.executionTime ? 0 : executionTime > t.executionTime ? 1 : -1;
    }
}
