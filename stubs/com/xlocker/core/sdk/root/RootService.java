// Stand-in for the lock-screen host's SDK, which is not published. Its root service takes
// screenshots; this machine has no root, so there is none and no shot unless a test grants it.
package com.xlocker.core.sdk.root;

import android.content.Context;
import android.graphics.Bitmap;

public class RootService {
    private static boolean root = false;
    private static Bitmap screen = null;

    /** For tests only: grants or revokes root; screen is what the screen shows, or null for failing shots. */
    public static void setRoot(boolean granted, Bitmap screenImage) {
        root = granted;
        screen = screenImage;
    }

    public static boolean hasRoot() {
        return root;
    }

    /** The screen scaled to width x height, or null without root or a screen. */
    public static Bitmap takeScreenshot(Context context, int width, int height) {
        if (!root || screen == null || width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(screen, width, height, true);
    }
}
