/*
 * Turns incoming vessel and traffic messages, delivered through the MQTTConsumer callbacks, into
 * republished MQTT messages and local audio playback. Most handlers serialize the received entity
 * with MsgParser and send it on a fixed outbound topic through MQTTEngine, passing true as the
 * last flag for state-like topics and false for event-like ones. A few handlers keep only the
 * first value seen (door, connections, zones), or the latest journey details and IMO, for the
 * getters to read. Audio handlers either play files from the user's ferry/res directory or write
 * decoded or downloaded audio into ferry/tmpaudio before handing the paths to NMEAHandler. An
 * empty payload on a known incoming topic clears the matching outbound topic.
 */
package com.belvera.traffic.notificationclient;

import com.belvera.mqtt.MQTTConsumer;
import com.belvera.mqtt.MQTTEngine;
import com.belvera.mqtt.MsgParser;
import com.belvera.mqtt.entities.AssignmentAttempt;
import com.belvera.mqtt.entities.AssignmentAttemptRejection;
import com.belvera.mqtt.entities.AudioInfo;
import com.belvera.mqtt.entities.CurrentDestinationDisplay;
import com.belvera.mqtt.entities.CurrentVehicleJourneyDetails;
import com.belvera.mqtt.entities.CurrentVehicleJourneyExpectedCall;
import com.belvera.mqtt.entities.DPIArriving;
import com.belvera.mqtt.entities.DPIETA;
import com.belvera.mqtt.entities.DPIJourney;
import com.belvera.mqtt.entities.DPINextStop;
import com.belvera.mqtt.entities.DPIPA;
import com.belvera.mqtt.entities.DeviationInformation;
import com.belvera.mqtt.entities.Door;
import com.belvera.mqtt.entities.EIAudio;
import com.belvera.mqtt.entities.ExternalDisplay;
import com.belvera.mqtt.entities.ExternalTripMeta;
import com.belvera.mqtt.entities.InternalCurrentConnection;
import com.belvera.mqtt.entities.InternalLastVisitedManueverZone;
import com.belvera.mqtt.entities.InternalLastVisitedPassengerZone;
import com.belvera.mqtt.entities.InternalLeftQuay;
import com.belvera.mqtt.entities.InternalPlayAudio;
import com.belvera.mqtt.entities.InternalPlayVideo;
import com.belvera.mqtt.entities.InternalSilencePA;
import com.belvera.mqtt.entities.InternalVesselStatic;
import com.belvera.mqtt.entities.InternalWarningDangerZone;
import com.belvera.mqtt.entities.InternalWarningTrase;
import com.belvera.mqtt.entities.Location;
import com.belvera.mqtt.entities.Notification;
import com.belvera.mqtt.entities.SignOff;
import com.belvera.mqtt.entities.SignOn;
import com.belvera.mqtt.entities.WeatherAtLocation;
import com.hivemq.client.mqtt.datatypes.MqttQos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * One shared instance, reached through getInstance, receives every callback, so all fields below
 * are shared across message types.
 */
public class Consumer implements MQTTConsumer {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Consumer theInstance;

    /**
     * Maps each trip key to the first Long in that trip's list from the first current-connection
     * message; stays null until that message arrives.
     */
    private HashMap<String, Long> connections;

    private String lastVisitedManueverZone;

    private String lastVisitedPassengerZone;

    /**
     * Boxed so that null can mean no door message has arrived yet; once set it is not changed by
     * later door messages.
     */
    private Boolean gateState = null;

    /**
     * Holds -1 until a vessel-static message arrives; assignment attempts then use it as a vehicle
     * ref, for example imo 1234567 gives "0000000IMO1234567", and before that "0000000IMO-1".
     */
    private int imo = -1;

    /**
     * Latest journey details that were republished; cleared to null when an empty payload arrives
     * on the details topic.
     */
    private CurrentVehicleJourneyDetails currentVehicleJourneyDetails;

    public static Consumer getInstance() {
        if (theInstance == null) {
            theInstance = new Consumer();
        }
        return theInstance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private Consumer() {

    }

    @Override
    public void doorStateReceived(Door door) {
        // Only the first door message is kept; later open or close changes leave gateState as it
        // was.
        if (gateState == null) {
            gateState = door.isOpen();
        }
    }

    @Override
    public void currentConnectionReceived(InternalCurrentConnection icc) {
        // The map is built once; later messages are ignored. Each trip's list must hold at least
        // one element, because element 0 is taken.
        if (connections == null) {
            connections = new HashMap<>();
            for (String trip : icc.getConnections().keySet()) {
                connections.put(trip, icc.getConnections().get(trip).get(0));
            }
        }
    }

    /**
     * Returns the field itself, so callers see null before the first connection message arrives.
     */
    public HashMap<String, Long> getConnections() {
        return connections;
    }

    @Override
    public void lastVisitedManueverZoneReceived(InternalLastVisitedManueverZone ilvmz) {
        // Keeps the first zone name only, like the passenger-zone handler below.
        if (lastVisitedManueverZone == null) {
            lastVisitedManueverZone = ilvmz.getName();
        }
    }

    public String getLastVisitedManueverZone() {
        return lastVisitedManueverZone;
    }

    public Boolean getGateState() {
        return gateState;
    }

    @Override
    public void lastVisitedPassengerZoneReceived(InternalLastVisitedPassengerZone ilvpz) {
        if (lastVisitedPassengerZone == null) {
            lastVisitedPassengerZone = ilvpz.getName();
        }
    }

    public String getLastVisitedPassengerZone() {
        return lastVisitedPassengerZone;
    }

    @Override
    public void silencePAReceived(InternalSilencePA ispa) {
        // Acts only when the silence end time is still ahead. The remaining time is the gap to
        // now, e.g. to = now + 5000 gives about 5000 ms. The log line is printed only when start
        // reports success.
        if (ispa.getTo() > System.currentTimeMillis()) {
            long timeFrame = ispa.getTo() - System.currentTimeMillis();
            if (SilenceSoundOutput.getInstance().start(timeFrame)) {
                System.out.println("Silence PA for " + timeFrame + " ms");
            }
        }
    }

    @Override
    public void playAudioReceived(InternalPlayAudio ipa) {
        String audioFile = ipa.getAudioFile();
        // Crew output plays on the bridge, and only if the name stays inside ferry/res and the
        // file exists.
        if (ipa.getOutput() == InternalPlayAudio.OUTPUT_CREW) {
            String filename = System.getProperty("user.home") + "/ferry/res/" + audioFile;
            if (isInResourceDir(audioFile) && new File(filename).exists()) {
                NMEAHandler.playBridgeAudio(filename, "Playing pre departure audio file", false, false, "", null, false);
            }
        } else if (ipa.getOutput() == InternalPlayAudio.OUTPUT_PA) {

            // With PLAY_NO_EN set, the generic announcement is swapped before the path is built,
            // so the existence check applies to the substituted file.
            if (audioFile.equalsIgnoreCase("announce.mp3") && Context.PLAY_NO_EN) {
                audioFile = "announce_no_en.mp3";
            }

            String filename = System.getProperty("user.home") + "/ferry/res/" + audioFile;
            if (isInResourceDir(audioFile) && new File(filename).exists()) {
                // The PA audio is queued before the PA video call with argument 0.
                NMEAHandler.playPAAudio(new String[]{filename});
                NMEAHandler.playPAVideo(0);
                if (Context.MQTT_SCHEMA_RUTER) {
                }
            }
        } else {
            System.out.println("Unknown output");
        }
    }

    /**
     * Resolves the name against the absolute, normalized ferry/res path and accepts it only if the
     * result stays below that path. For example, "a.mp3" and "sub/a.mp3" pass, while "../x.mp3"
     * normalizes outside and fails. An absolute name resolves to itself and fails unless it points
     * inside. An empty name or "." resolves to the base itself and fails. A null name fails, and
     * so does a malformed path.
     */
    private static boolean isInResourceDir(String audioFile) {
        if (audioFile == null) {
            return false;
        }
        try {
            Path base = Paths.get(System.getProperty("user.home"), "ferry", "res").toAbsolutePath().normalize();
            Path resolved = base.resolve(audioFile).normalize();
            return resolved.startsWith(base) && !resolved.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Left-quay, weather, notification and video messages produce no action in this consumer.
     */
    @Override
    public void leftQuayReceived(InternalLeftQuay ilq) {

    }

    @Override
    public void weatherAtLocationReceived(WeatherAtLocation wal) {

    }

    @Override
    public void notificationReceived(Notification notification) {

    }

    @Override
    public void playVideoReceived(InternalPlayVideo ipv) {

    }

    @Override
    public void assignmentAttemptReceived(AssignmentAttempt aa) {
        // Only under the RUTER schema. The vehicle ref is overwritten with the stored IMO before
        // serializing, and the message is sent with the last flag false.
        if (Context.MQTT_SCHEMA_RUTER) {
            String topic = "di/assignment_attempt/block";
            aa.setVehicleRef("0000000IMO" + imo);
            String payload = MsgParser.getInstance().fromAssignmentAttempts(aa);
            MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, false);
        }
    }

    @Override
    public void assignmentAttemptRejectionReceived(AssignmentAttemptRejection aar, String topic) {
        if (Context.MQTT_SCHEMA_RUTER) {
            // The outbound topic is built from the engine's environment, user and MMSI, for
            // example env "test", user "u", MMSI 123 gives
            // gc/traffic/test/u/123/public/assignment_attempt_rejection.
            String topicInternal = "gc/traffic/" + MQTTEngine.getInstance().getEnv() + "/"
                    + MQTTEngine.getInstance().getUser() + "/" + MQTTEngine.getInstance().getMmsi()
                    + "/public/assignment_attempt_rejection";
            String payload = MsgParser.getInstance().fromAssignmentAttemptRejection(aar);
            MQTTEngine.getInstance().sendMsg(payload, topicInternal, MqttQos.AT_LEAST_ONCE, false);
        }
    }

    @Override
    public void externalTripMetaReceived(ExternalTripMeta etm) {

    }

    /**
     * Returns -1 until the first vessel-static message.
     */
    public int getImo() {
        return this.imo;
    }

    /**
     * Reads the stream line by line until it ends, printing each line with a timestamp, then
     * closes the reader. It blocks until the writing side closes the stream.
     */
    private static void printStream(InputStream is) throws Exception {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader buff = new BufferedReader(isr);
        String line;
        while ((line = buff.readLine()) != null) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " " + line);
        }
        buff.close();
    }

    /**
     * Decodes the base64 text and writes the bytes to a new UUID-named file in ferry/tmpaudio,
     * creating the directory if needed. MP3 input is then converted to Opus with ffmpeg. Returns
     * the final path, or null if decoding, writing or starting the process throws.
     */
    public String writeAudioContentToFile(String base64Audio, String extension) {

        try {
            byte[] data = Base64.getDecoder().decode(base64Audio);

            String dir = System.getProperty("user.home") + "/ferry/tmpaudio";
            if (!new File(dir).exists()) {
                new File(dir).mkdirs();
            }
            String random = UUID.randomUUID().toString();
            String path = System.getProperty("user.home") + "/ferry/tmpaudio/" + random + "." + extension;
            try (OutputStream stream = new FileOutputStream(path)) {
                stream.write(data);
            }

            // The extension comparison ignores case, so "MP3" from eiAudio also triggers
            // conversion; the Opus file shares the UUID name.
            if (extension.equalsIgnoreCase("mp3")) {
                String opusPath = System.getProperty("user.home") + "/ferry/tmpaudio/" + random + ".opus";
                String[] cmd = {"ffmpeg", "-i", path, "-c:a", "libopus", opusPath};
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Converting mp3 to opus -> " + String.join(" ", cmd));
                String os = System.getProperty("os.name").toLowerCase();
                Runtime rt = Runtime.getRuntime();
                Process p;
                // On Windows the command is run through cmd /c; elsewhere the argument array is
                // executed directly.
                if (os.contains("win")) {
                    p = rt.exec(new String[]{"cmd", "/c", cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5]});
                } else {
                    p = rt.exec(cmd);
                }
                // Reads all of ffmpeg's diagnostic output before waiting, so this call returns
                // only after ffmpeg closes its error stream.
                printStream(p.getErrorStream());
                p.getInputStream().close();
                p.getOutputStream().close();
                // A nonzero exit code keeps the MP3 file and returns its path instead of the Opus
                // path.
                if (p.waitFor() != 0) {
                    return path;
                }
                // After a successful conversion the MP3 is deleted and the Opus path becomes the
                // result.
                File mp3File = new File(path);
                if (mp3File.exists()) {
                    mp3File.delete();
                }
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Done converting, path is  " + opusPath);
                path = opusPath;
            }

            return path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts only URLs ending in .opus or .mp3, ignoring case, and returns null for anything else
     * before any connection is made. The body is downloaded into ferry/tmpaudio under a UUID name.
     * Connect and read each time out after 15000 ms. Any non-200 response or exception returns
     * null. Unlike inline MP3 content, downloaded MP3 files are not converted.
     */
    public String writeAudioContentUrlToFile(String urlAsString) {

        String extension = null;
        if (urlAsString.toLowerCase().endsWith(".opus")) {
            extension = "opus";
        } else if (urlAsString.toLowerCase().endsWith(".mp3")) {
            extension = "mp3";
        } else {
            return null;
        }

        try {
            URL urlToFile = new URL(urlAsString);
            HttpURLConnection con = (HttpURLConnection) urlToFile.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.connect();

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String dir = System.getProperty("user.home") + "/ferry/tmpaudio";
                if (!new File(dir).exists()) {
                    new File(dir).mkdirs();
                }
                String path = System.getProperty("user.home") + "/ferry/tmpaudio/" + UUID.randomUUID().toString() + "." + extension;
                File audioFile = new File(path);

                try (InputStream in = con.getInputStream()) {
                    Files.copy(in, audioFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                con.disconnect();
                return path;
            }
            con.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void vesselStaticReceived(InternalVesselStatic ivs) {
        // The IMO is stored before publishing so that later assignment attempts use it.
        this.imo = ivs.getImo();
        String topic = "oi/vehicle/static";
        String payload = MsgParser.getInstance().fromVesselStatic(ivs);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, true);
    }

    @Override
    public void dpiETA(DPIETA dpieta) {
        // ETA is sent with the last flag false, while journey and next-stop go out with true.
        String topic = "pe/dpi/eta";
        String payload = MsgParser.getInstance().fromDPIETA(dpieta);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, false);
    }

    @Override
    public void dpiJourney(DPIJourney dpij) {
        String topic = "pe/dpi/journey";
        String payload = MsgParser.getInstance().fromDPIJourney(dpij);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, true);
    }

    @Override
    public void dpiNextStop(DPINextStop dpins) {
        String topic = "pe/dpi/nextstop";
        String payload = MsgParser.getInstance().fromDPINextStop(dpins);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, true);
    }

    @Override
    public void dpiArriving(DPIArriving dpia) {
        //ignore dpi
    }

    @Override
    public void locationReceived(Location location) {

    }


    @Override
    public void dpiPA(DPIPA dpipa) {
        //ignore dpi
    }

    @Override
    public void currentDestinationDisplayReceived(CurrentDestinationDisplay cdd) {
        // Destination display, sign-on, sign-off, external display, journey details and expected
        // call are all sent with the last flag true.
        String topic = "oi/current_destination_display/text";
        String payload = MsgParser.getInstance().fromCurrentDestinationDisplay(cdd);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, true);
    }

    @Override
    public void signOnReceived(SignOn signon) {
        String topic = "di/signon";
        String payload = MsgParser.getInstance().fromSignOn(signon);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, true);
    }

    @Override
    public void signOffReceived(SignOff so) {
        String topic = "di/signoff";
        String payload = MsgParser.getInstance().fromSignOff(so);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, true);
    }

    @Override
    public void eiAudio(EIAudio eia) {
        // Only under the RUTER schema. Each audio item uses inline content when both content and
        // encoding are present, otherwise the content URL if present. Items with neither are
        // skipped. An item with content but no encoding falls through to the URL branch.
        if (Context.MQTT_SCHEMA_RUTER) {
            ArrayList<String> bridgeAudio = new ArrayList<>();
            ArrayList<String> paAudio = new ArrayList<>();
            for (AudioInfo ai : eia.getAudio()) {
                if (ai.getContent().isPresent() && ai.getEncoding().isPresent()) {
                    String encoding = ai.getEncoding().get();
                    // Only MP3 and OPUS encodings, in any letter case, are written; the
                    // lower-cased encoding becomes the file extension.
                    if (encoding.equalsIgnoreCase("MP3") || encoding.equalsIgnoreCase("OPUS")) {
                        String path = writeAudioContentToFile(ai.getContent().get(), encoding.toLowerCase());
                        if (path != null) {
                            // INTERNAL and EXTERNAL both go to the PA list, DRIVER goes to the
                            // bridge list, and any other output is logged and dropped. The file
                            // written for a dropped item is still left in ferry/tmpaudio.
                            switch (ai.getOutput()) {
                                case "INTERNAL":
                                    paAudio.add(path);
                                    break;
                                case "DRIVER":
                                    bridgeAudio.add(path);
                                    break;
                                case "EXTERNAL":
                                    paAudio.add(path);
                                    break;
                                default:
                                    System.err.println("Unsupported output: " + ai.getOutput());
                                    break;
                            }
                        }
                    } else {
                        System.err.println("Only MP3 or OPUS is supported.");
                    }
                } else if (ai.getContentURL().isPresent()) {
                    String path = writeAudioContentUrlToFile(ai.getContentURL().get());
                    if (path != null) {
                        switch (ai.getOutput()) {
                            case "INTERNAL":
                                paAudio.add(path);
                                break;
                            case "DRIVER":
                                bridgeAudio.add(path);
                                break;
                            case "EXTERNAL":
                                paAudio.add(path);
                                break;
                            default:
                                System.err.println("Unsupported output: " + ai.getOutput());
                                break;
                        }
                    }
                }
            }

            // The bridge list is copied into an array and played in one call, so the items play as
            // one group in list order.
            if (!bridgeAudio.isEmpty()) {
                String[] data = new String[bridgeAudio.size()];
                int index = 0;
                for (String s : bridgeAudio) {
                    data[index] = s;
                    index++;
                }
                NMEAHandler.playBridgeAudio(data, "Playing driver audio to bridge via MQTT", true);
            }

            // PA playback is started after the bridge call has returned.
            if (!paAudio.isEmpty()) {
                String[] data = new String[paAudio.size()];
                int index = 0;
                for (String s : paAudio) {
                    data[index] = s;
                    index++;
                }
                NMEAHandler.playPAAudio(data);
            }
        }
    }

    @Override
    public void externalDisplay(ExternalDisplay ed) {
        String topic = "pe/dpi/externaldisplay";
        String payload = MsgParser.getInstance().fromExternalDisplay(ed);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, true);
    }

    @Override
    public void deviationInformation(DeviationInformation di) {
        // Deviation information is sent with the last flag false, yet an empty payload on its
        // incoming topic still clears the outbound topic below.
        String topic = "ei/deviation_information";
        String payload = MsgParser.getInstance().fromDeviationInformation(di);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, false);
    }

    @Override
    public void currentVehicleJourneyDetails(CurrentVehicleJourneyDetails cvjd) {
        // The details are stored before publishing, so the getter reflects the latest message even
        // if sending fails.
        this.currentVehicleJourneyDetails=cvjd;
        String topic = "oi/current_vehicle_journey/details";
        String payload = MsgParser.getInstance().fromCurrentVehicleJourneyDetails(cvjd);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, true);
    }

    @Override
    public void emptyPayloadReceived(String topic) {
        // Maps each known incoming topic constant to its outbound topic and clears it. Only the
        // details case also resets the stored field. Topics outside these six are ignored.
        if (topic.equals(MQTTEngine.TOPIC_CURRENT_VEHICLE_JOURNEY_DETAILS)) {

            MQTTEngine.getInstance().removeRetainFromTopic("oi/current_vehicle_journey/details");
            currentVehicleJourneyDetails=null;

        } else if (topic.equals(MQTTEngine.TOPIC_CURRENT_VEHICLE_JOURNEY_EXPECTED_CALL)) {
            MQTTEngine.getInstance().removeRetainFromTopic("oi/current_vehicle_journey/expected_call");
        } else if (topic.equals(MQTTEngine.TOPIC_DEVIATION_INFORMATION)) {
            MQTTEngine.getInstance().removeRetainFromTopic("ei/deviation_information");
        } else if (topic.equals(MQTTEngine.TOPIC_DPI_NEXT_STOP)) {
            MQTTEngine.getInstance().removeRetainFromTopic("pe/dpi/nextstop");
        } else if (topic.equals(MQTTEngine.TOPIC_DPI_ETA)) {
            MQTTEngine.getInstance().removeRetainFromTopic("pe/dpi/eta");
        } else if (topic.equals(MQTTEngine.TOPIC_DPI_JOURNEY)) {
            MQTTEngine.getInstance().removeRetainFromTopic("pe/dpi/journey");
        }
    }

    @Override
    public void CurrentVehicleJourneyExpectedCall(CurrentVehicleJourneyExpectedCall cvjec) {
        String topic = "oi/current_vehicle_journey/expected_call";
        String payload = MsgParser.getInstance().fromCurrentVehicleJourneyExpectedCall(cvjec);
        MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, true);
    }

    @Override
    public void warningTrase(InternalWarningTrase iwt) {

    }

    /**
     * Null before the first details message and again after an empty details payload.
     */
    public CurrentVehicleJourneyDetails getCurrentVehicleJourneyDetails() {
        return currentVehicleJourneyDetails;
    }

    @Override
    public void warningDangerZone(InternalWarningDangerZone iwdz) {

    }
}
