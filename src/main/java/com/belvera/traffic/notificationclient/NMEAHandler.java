/*
 * Tracks which named polygons, read once from ~/ferry/trase.txt, contain the vessel's GPS
 * position, and starts audio and video playback threads. The serial thread calls handleSentence(),
 * which converts an RMC position to decimal degrees, tests every polygon with contains() and
 * publishes the names found as a new list that getTraseListInside() copies for readers. The static
 * play methods return at once and do their work in a new thread each, sending PA audio to the
 * secondary card, the default card or nowhere, depending on the settings and the silence state.
 */
package com.belvera.traffic.notificationclient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the vessel's position from the GPS and the traces (polygons from ~/ferry/trase.txt) that
 * hold it, and plays audio and video on the bridge and the PA.
 */
public class NMEAHandler {

    private static NMEAHandler theInstance;
    /**
     * Insertion order keeps the file's order in the result list; a repeated name replaces the
     * earlier polygon.
     */
    private final Map<String, double[][]> traces = new LinkedHashMap<>();
    /**
     * Replaced whole and never changed in place, so a reader sees either the old or the new
     * complete list.
     */
    private volatile ArrayList<String> traseListInside = new ArrayList<>();

    public static synchronized NMEAHandler getInstance() {
        if (theInstance == null) {
            theInstance = new NMEAHandler();
        }
        return theInstance;
    }

    private NMEAHandler() {
        String path = System.getProperty("user.home") + "/ferry/trase.txt";
        try {
            // name;lat,lon;lat,lon;lat,lon[;...] in decimal degrees
            for (String line : Files.readAllLines(Paths.get(path))) {
                String[] parts = line.trim().split(";");
                // A name plus at least three corners are needed, so blank and short lines are
                // skipped; e.g. Quay;59.90,10.70;59.91,10.70;59.91,10.72 gives three corners.
                if (parts.length < 4) {
                    continue;
                }
                double[][] corners = new double[parts.length - 1][];
                for (int i = 1; i < parts.length; i++) {
                    String[] latLon = parts[i].split(",");
                    corners[i - 1] = new double[]{Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim())};
                }
                traces.put(parts[0].trim(), corners);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to read the traces in " + path + ": " + e.toString());
        }
    }

    /**
     * A $xxRMC sentence with status A moves the position; other sentences change nothing.
     */
    public void handleSentence(String sentence) {
        String[] fields = sentence.split(",");
        // Fields 3 to 6 are latitude, N or S, longitude and E or W; any status other than A
        // returns here and leaves the last list in place.
        if (fields.length < 7 || !fields[0].matches("\\$..RMC") || !fields[2].equals("A")) {
            return;
        }
        try {
            // For 4807.038,N,01131.000,E the position is 48.1173 and 11.5167; S and W make the
            // value negative. An empty field throws below, is logged and changes nothing.
            double latitude = toDegrees(fields[3], 2) * (fields[4].equals("S") ? -1 : 1);
            double longitude = toDegrees(fields[5], 3) * (fields[6].equals("W") ? -1 : 1);
            ArrayList<String> inside = new ArrayList<>();
            for (Map.Entry<String, double[][]> trace : traces.entrySet()) {
                if (contains(trace.getValue(), latitude, longitude)) {
                    inside.add(trace.getKey());
                }
            }
            traseListInside = inside;
        } catch (RuntimeException e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Bad NMEA sentence " + sentence);
        }
    }

    /**
     * ddmm.mmmm (or dddmm.mmmm) to decimal degrees.
     */
    private static double toDegrees(String value, int degreeDigits) {
        return Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
    }

    /**
     * Even-odd ray test with corners as latitude, longitude pairs: each edge from corner j to
     * corner i, closing from last to first, that straddles the latitude flips the result when the
     * point's longitude is below the crossing. The straddle test keeps the two latitudes
     * different, so the division never divides by zero. For the square 0..1 by 0..1 and the point
     * 0.5, 0.5 only the edge at longitude 1 counts, so the point is inside.
     */
    private static boolean contains(double[][] corners, double latitude, double longitude) {
        boolean inside = false;
        for (int i = 0, j = corners.length - 1; i < corners.length; j = i++) {
            if ((corners[i][0] > latitude) != (corners[j][0] > latitude)
                    && longitude < (corners[j][1] - corners[i][1]) * (latitude - corners[i][0]) / (corners[j][0] - corners[i][0]) + corners[i][1]) {
                inside = !inside;
            }
        }
        return inside;
    }

    public ArrayList<String> getTraseListInside() {
        return new ArrayList<>(traseListInside);
    }

    /**
     * The flag is taken as the callers give it; nothing says what it is for.
     */
    public static void playBridgeAudio(String[] files, String message, boolean flag) {
        // Files play one after another on this thread at BRIDGE_PAN; separate calls run in
        // separate threads.
        new Thread(() -> {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " " + message);
            for (String file : files) {
                DefaultSoundCardPlayer.getInstance().playWithoutCreatingThread(file, Context.BRIDGE_PAN, true);
            }
        }).start();
    }

    /**
     * The last five arguments are taken as the callers give them; nothing says what they are for.
     */
    public static void playBridgeAudio(String filename, String message, boolean flag1, boolean flag2, String text, Object reference, boolean flag3) {
        playBridgeAudio(new String[]{filename}, message, flag1);
    }

    /**
     * Files that come while the PA is silenced are skipped.
     */
    public static void playPAAudio(String[] files) {
        new Thread(() -> {
            for (String file : files) {
                // Checked per file: silencing during a list skips the files still to come until
                // the silence ends.
                if (SilenceSoundOutput.getInstance().isSilenced()) {
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " PA silenced, skipping " + file);
                } else if (Context.PA_SOUND_CARD_INDEX >= 0) {
                    SecondarySoundCardPlayer.getInstance().playWithoutCreatingThread(file, Context.PA_SOUND_CARD_INDEX);
                } else {
                    DefaultSoundCardPlayer.getInstance().playWithoutCreatingThread(file, Context.PA_PAN, false);
                }
            }
        }).start();
    }

    /**
     * Shows ~/ferry/res/announce.mp4 on the passenger screens with the VIDEO_PLAYER command.
     */
    public static void playPAVideo(long delay) {
        new Thread(() -> {
            try {
                // A negative delay makes sleep() throw IllegalArgumentException, which the catch
                // does not take, so the thread ends without playing.
                Thread.sleep(delay);
                File video = new File(System.getProperty("user.home") + "/ferry/res/announce.mp4");
                if (video.exists()) {
                    // VIDEO_PLAYER is split on whitespace, so a quoted argument with spaces is
                    // split too; the video path goes last, and the player shares this process's
                    // console and is not waited for.
                    List<String> command = new ArrayList<>(Arrays.asList(Context.VIDEO_PLAYER.trim().split("\\s+")));
                    command.add(video.getPath());
                    new ProcessBuilder(command).inheritIO().start();
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to play the video: " + e.toString());
            }
        }).start();
    }
}
