/*
 * Keeps one deadline in epoch milliseconds before which the PA counts as silenced. start sets the
 * deadline and isSilenced compares the clock against it. Both methods are synchronized on the
 * single instance, so a check and a set cannot interleave.
 */
package com.belvera.traffic.notificationclient;

import java.util.Date;

/**
 * Keeps the PA silent for a time frame.
 */
public class SilenceSoundOutput {

    private static SilenceSoundOutput theInstance;
    /**
     * Zero means no silence has been started, so isSilenced is false from the first call.
     */
    private long silencedUntil = 0;

    public static synchronized SilenceSoundOutput getInstance() {
        if (theInstance == null) {
            theInstance = new SilenceSoundOutput();
        }
        return theInstance;
    }

    private SilenceSoundOutput() {

    }

    /**
     * Returns false, changing nothing, while an earlier silence still runs.
     */
    public synchronized boolean start(long timeFrame) {
        if (isSilenced()) {
            return false;
        }
        DefaultSoundCardPlayer.getInstance().closePlayingSound();
        SecondarySoundCardPlayer.getInstance().closePlayingSound();
        // For example, at clock 10000 with timeFrame 1500 the PA stays silenced until 11500; a
        // timeFrame of zero or less sets a deadline already passed.
        silencedUntil = System.currentTimeMillis() + timeFrame;
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " PA silenced for " + timeFrame + " ms");
        return true;
    }

    public synchronized boolean isSilenced() {
        return System.currentTimeMillis() < silencedUntil;
    }
}
