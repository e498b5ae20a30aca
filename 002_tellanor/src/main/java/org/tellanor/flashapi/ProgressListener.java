package org.tellanor.flashapi;

/**
 * Interface for receiving notifications from SWF loading/generation process.
 */
public interface ProgressListener {
    /**
     * Notification with the current status of SWF loading/generation process.
     *
     * @param info The status name.
     * @param done The value indicating if the process is finished.
     */
    void statusChanged(String info, boolean done);

    /**
     * Notification with the current progress of SWF loading/generation process.
     *
     * @param value The current logical value of the process progress.
     * @param total The logical value that indicates the completeness of
     *              the process.
     */
    void progressChanged(int value, int total);
}
