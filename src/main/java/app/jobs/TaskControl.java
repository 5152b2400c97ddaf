package app.jobs;

/**
 * A handle for stopping a running task and reading its status.
 */
public interface TaskControl {

    void abort();

    int getStatus();
}
