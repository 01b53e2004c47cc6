/*
 * Sends exceptions and errors with their stack traces to the Android error log under the tag
 * Forum.
 */
package shared.core.util;

import android.util.Log;

public class Logger {
    public static final String TAG = "Forum";

    public static void logException(Exception e) {
        Log.e(TAG, "Exception", e);
    }

    public static void logError(Error e) {
        Log.e(TAG, "Error", e);
    }
}
