package app.jobs;

/**
 * What a poll thread asks of its owner: the timeout to use, and notice that its poll loop has ended.
 */
public interface TaskControl {

    void onPollStopped();

    int getTimeoutMs();
}
