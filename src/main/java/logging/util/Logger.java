package logging.util;

import timber.log.Timber;

/**
 * Debug log lines through Timber.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String message) {
        Timber.d("%s", message);
    }
}
