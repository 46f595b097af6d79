/*
 * Serves one request per TCP connection on a thread of its own. The constructor starts the thread,
 * and run reads one line, dispatches it by protocol code to the playback, silencing, gate or trase
 * list handlers, writes one reply line and closes the socket. Replies are 200 for success, 400 for
 * failure, or text specific to the request. The static flags firstRun and FIRST_HELLO_RECEIVED are
 * shared by all handlers.
 */
package com.belvera.traffic.notificationclient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputHandler implements Runnable {

    private Socket socket;
    public static String PROTOCOL_REQUEST_HELLO = "1000";
    public static String PROTOCOL_REQUEST_KILL_PA_OUTPUT = "2000";
    public static String PROTOCOL_REQUEST_TRASE_LIST = "3000";
    public static String PROTOCOL_REQUEST_START_SECURITY_INFO = "4000";
    public static String PROTOCOL_REQUEST_START_CUSTOM_AUDIO_FILE = "5000";
    public static String PROTOCOL_REQUEST_AUTOMATIC_GATE_OPEN = "6000";
    public static String PROTOCOL_REQUEST_AUTOMATIC_GATE_CLOSED = "7000";
    public static String PROTOCOL_REQUEST_AUTOMATIC_GATE_UNKNOWN = "8000";
    public static String PROTOCOL_REQUEST_START_POST_DEPARTURE_AUDIO_FILE = "9000";
    public static String PROTOCOL_REQUEST_POST_DEPARTURE_AUDIO_FILE_ENABLED = "10000";
    public static String PROTOCOL_REPLY_SUCCESS = "200";
    public static String PROTOCOL_REPLY_FAILURE = "400";
    /**
     * Reply to a trase list request when the list is empty.
     */
    public static String PROTOCOL_REPLY_NO_TRASE = "NA";
    /**
     * Cleared only by the first hello that finds gate integration enabled, so the current gate
     * state is pushed once per process.
     */
    public static boolean firstRun = true;
    public static boolean FIRST_HELLO_RECEIVED = false;

    /**
     * The thread starts inside the constructor, so creating the handler is enough to serve the
     * connection.
     */
    public InputHandler(Socket socket) {
        this.socket = socket;
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            // A client that closes without sending a line gives null here; the resulting
            // NullPointerException is caught below, no reply is written and the socket is closed.
            String input = reader.readLine();
            // Hello is matched exactly, so 10000 is not taken for it; the custom-file and
            // post-departure requests below match by prefix.
            if(input.equals(PROTOCOL_REQUEST_HELLO)) {
                writer.write(PROTOCOL_REPLY_SUCCESS);
                writer.newLine();
                writer.flush();
                FIRST_HELLO_RECEIVED = true;
                if(firstRun && Context.AUTOMATIC_GATE_INTEGRATION) {
                    AutomaticGateListener.getInstance().dispatchCurrentStateToRegSystem();
                    firstRun = false;
                }
            } else if (input.equals(PROTOCOL_REQUEST_KILL_PA_OUTPUT)) {
                // The kill request carries its duration on a second line; a value that is not a
                // number throws NumberFormatException, which is caught below, so no reply is sent.
                input = reader.readLine();
                long timeFrame = Long.parseLong(input);
                if (SilenceSoundOutput.getInstance().start(timeFrame)) {
                    writer.write(PROTOCOL_REPLY_SUCCESS);
                } else {
                    writer.write(PROTOCOL_REPLY_FAILURE);
                }
                writer.newLine();
                writer.flush();
            } else if (input.equals(PROTOCOL_REQUEST_TRASE_LIST)) {
                ArrayList<String> traseList = NMEAHandler.getInstance().getTraseListInside();
                if (traseList.isEmpty()) {
                    writer.write(PROTOCOL_REPLY_NO_TRASE);
                    writer.newLine();
                    writer.flush();
                } else {
                    // Entries are joined with #, with no trailing separator; for example, A, B and
                    // C become A#B#C.
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < traseList.size(); i++) {
                        builder.append(traseList.get(i));
                        if (i != traseList.size() - 1) {
                            builder.append("#");
                        }
                    }
                    writer.write(builder.toString());
                    writer.newLine();
                    writer.flush();
                }
            } else if (input.equals(PROTOCOL_REQUEST_START_SECURITY_INFO)) {
                String filename = System.getProperty("user.home") + "/ferry/res/announce.mp3";
                if(Context.PLAY_NO_EN) {
                    filename = System.getProperty("user.home") + "/ferry/res/announce_no_en.mp3";
                }
                // A missing announcement file is skipped without notice, but success is still
                // replied.
                if(new File(filename).exists()) {
                    NMEAHandler.playPAAudio(new String[] { filename });
                    NMEAHandler.playPAVideo(0L);
                }
                writer.write(PROTOCOL_REPLY_SUCCESS);
                writer.newLine();
                writer.flush();
            } else if(input.startsWith(PROTOCOL_REQUEST_START_CUSTOM_AUDIO_FILE)) {
                // Expects 5000#name; without a #, looking up index 1 throws, and the connection
                // closes with no reply.
                String file = input.split("#")[1];
                String resBase = System.getProperty("user.home") + "/ferry/res/";
                String resFile = resBase + file;
                // The canonical-path check rejects names that resolve outside res, such as
                // ../other.mp3, before the file is played.
                if(isInsideDirectory(new File(resBase), new File(resFile)) && new File(resFile).exists()) {
                    NMEAHandler.playBridgeAudio(resFile, "Playing pre departure audio file", false, false, "", null, false);
                    writer.write(PROTOCOL_REPLY_SUCCESS);
                    writer.newLine();
                    writer.flush();
                } else {
                    writer.write(PROTOCOL_REPLY_FAILURE);
                    writer.newLine();
                    writer.flush();
                }
            } else if(input.startsWith(PROTOCOL_REQUEST_START_POST_DEPARTURE_AUDIO_FILE)) {
                if(Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO) {
                    String postFile = System.getProperty("user.home") + "/ferry/res/"+Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO;
                    if(new File(postFile).exists()) {
                        NMEAHandler.playPAAudio(new String[] { postFile });
                        writer.write(PROTOCOL_REPLY_SUCCESS);
                        writer.newLine();
                        writer.flush();
                    } else {
                        writer.write(PROTOCOL_REPLY_FAILURE);
                        writer.newLine();
                        writer.flush();
                    } 
                } else {
                    writer.write(PROTOCOL_REPLY_FAILURE);
                    writer.newLine();
                    writer.flush();
                }
            } else if(input.startsWith(PROTOCOL_REQUEST_POST_DEPARTURE_AUDIO_FILE_ENABLED)) {
                if(Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO) {
                    String postFile = System.getProperty("user.home") + "/ferry/res/"+Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO;
                    if(new File(postFile).exists()) {
                        // Success carries the configured file name after a #, for example
                        // 200#name.mp3.
                        writer.write(PROTOCOL_REPLY_SUCCESS+ "#" +Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO);
                        writer.newLine();
                        writer.flush();
                    } else {
                        writer.write(PROTOCOL_REPLY_FAILURE);
                        writer.newLine();
                        writer.flush();
                    }
                } else {
                    writer.write(PROTOCOL_REPLY_FAILURE);
                    writer.newLine();
                    writer.flush();
                }
            } else {
                // Any code not matched above gets a failure reply.
                writer.write(PROTOCOL_REPLY_FAILURE);
                writer.newLine();
                writer.flush();
            }
            reader.close();
            writer.close();
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
        // Closed in a try of its own so the socket is released even when handling failed above.
        try {
            socket.close();
        } catch (IOException ex) {
            Logger.getLogger(InputHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Handler terminated");
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. Adding the
     * separator stops a sibling such as /home/u/ferry/resX/a.mp3 from matching the base
     * /home/u/ferry/res. The base itself does not count as inside, and any IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
