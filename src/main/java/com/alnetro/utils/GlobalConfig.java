package com.alnetro.utils;

/**
 * Process-wide settings.
 */
public class GlobalConfig {
    // Lists file scan tasks even when a snapshot has no delete files.
    public static boolean s_forTestIcebergForceV2 = false;
    // Pause before each file is listed, in milliseconds.
    public static int s_forTestIcebergFileSleepMs = 0;

    private static boolean s_debugLogging = false;

    public static boolean getDebugLogging() {
        return s_debugLogging;
    }

    public static void setDebugLogging(boolean debugLogging) {
        s_debugLogging = debugLogging;
    }
}
