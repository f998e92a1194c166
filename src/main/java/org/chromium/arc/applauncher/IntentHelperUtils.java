/*
 * Static helpers for intents. One checks a camera action against six MediaStore capture and camera
 * actions. The other extracts a numeric window session ID from an intent identifier string,
 * returning -1 when the ID is absent or cannot be parsed.
 */
package org.chromium.arc.applauncher;

import android.provider.MediaStore;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for handling intents.
 */
public final class IntentHelperUtils {
    private static final String TAG = "IntentHelperUtils";

    /**
     * Group 1 captures only digits, so the parsed ID is never negative. For example,
     * "x;window_session_id=12;y" gives group 1 as "12" and the result 12.
     */
    private static final Pattern sWindowSessionIdPattern =
            Pattern.compile(".*(?:window_session_id=)(\\d+)");

    /**
     * Checks if the camera action is valid.
     * @param action The capture action provided by the camera intent.
     * @return {@code true} if the action is valid.
     */
    public static boolean isValidCameraAction(final String action) {
        // Each equals is called on a constant, so a null action simply returns false.
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)
                || MediaStore.ACTION_VIDEO_CAPTURE.equals(action)
                || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)
                || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)
                || MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(action);
    }

    /**
     * Searches the intent identifier for the window session ID.
     *
     * The window session ID is used to identify the Android window corresponding to a specific
     * window session on ChromeOS side.
     *
     * @param identifier  Intent identifier.
     *
     * @return Parsed window session ID. Returns -1 if the session ID is not found.
     */
    public static int parseWindowSessionIdFromIdentifier(String identifier) {
        if (identifier == null) {
            Log.d(TAG, "intent identifier is null");
            return -1;
        }
        // Takes the last "window_session_id=" value in the identifier string.
        final Matcher matcher = sWindowSessionIdPattern.matcher(identifier);
        if (!matcher.find()) {
            Log.w(TAG, "cannot parse window session id field from intent identifier: " + identifier);
            return -1;
        }
        int windowSessionId;
        try {
            // A digit run too long for an int, such as 99999999999, makes parseInt throw
            // NumberFormatException, and the method returns -1.
            windowSessionId = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            Log.e(TAG, "Cannot parse window session id number from intent identifier: " + identifier);
            return -1;
        }
        return windowSessionId;
    }
}
