package org.tellanor.flashapi;

/**
 * A class that logs all being done action.
 */
public class FlashLog {

    /** Don't let anyone instantiate this class. */
    private FlashLog() {
    }

    /**
     * Logs action.
     *
     * @param message a string
     */
    public static void logMessage(String message) {
        // Writes to standard output, one line per message.
        System.out.println(message);
    }
    
}
