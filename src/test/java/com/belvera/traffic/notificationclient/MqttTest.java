/*
 * Publishes to the running client's internal topics through the embedded broker. The tests then
 * check what the client relays to public topics, which copies stay retained, what Consumer stores,
 * and which sounds, silences and video starts follow. Because messages are handled asynchronously,
 * tests wait with receive, which collects messages by topic with a 10 s limit per message, or with
 * handled, which takes the relay of a fresh dpi/eta message as the sign that earlier messages were
 * processed. Context values set here stay set for the rest of the run.
 */
package com.belvera.traffic.notificationclient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.belvera.traffic.notificationclient.RunningClient.newSound;
import static com.belvera.traffic.notificationclient.RunningClient.publish;
import static com.belvera.traffic.notificationclient.RunningClient.publishInternal;
import static com.belvera.traffic.notificationclient.RunningClient.res;
import static com.belvera.traffic.notificationclient.RunningClient.retained;
import static com.belvera.traffic.notificationclient.RunningClient.soundFiles;
import static com.belvera.traffic.notificationclient.RunningClient.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MqttTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        RunningClient.start();
    }

    private static Map<String, String> receive(BlockingQueue<Mqtt3Publish> queue, int count) throws InterruptedException {
        // Keyed by topic, so a repeat on one topic replaces the earlier payload; the count of
        // distinct topics is what ends the loop.
        Map<String, String> messages = new HashMap<>();
        while (messages.size() < count) {
            // If nothing arrives for 10 s the loop stops early and returns fewer entries, so the
            // caller's assertions name the topics that never came.
            Mqtt3Publish publish = queue.poll(10, TimeUnit.SECONDS);
            if (publish == null) {
                break;
            }
            messages.put(publish.getTopic().toString(), new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8));
        }
        return messages;
    }

    /**
     * Waits until every message that came before has been handled.
     */
    private static void handled() throws InterruptedException {
        // Subscribed before publishing, so the relay cannot be missed; dpi/eta is not relayed as
        // retained, so no older copy is delivered.
        BlockingQueue<Mqtt3Publish> relayed = subscribe("pe/dpi/eta");
        publishInternal("dpi/eta", "{}");
        assertTrue(relayed.poll(10, TimeUnit.SECONDS) != null);
    }

    @Test
    void internalMessagesAreRelayedWithAllTheirFieldsAndRetainFlags() throws Exception {
        // Each row gives the internal topic name, the public topic it must appear on, and whether
        // the public copy must be retained.
        String[][] relays = {
            {"vessel_static", "oi/vehicle/static", "retained"},
            {"dpi/eta", "pe/dpi/eta", ""},
            {"dpi/journey", "pe/dpi/journey", "retained"},
            {"dpi/nextstop", "pe/dpi/nextstop", "retained"},
            {"current_destination_display", "oi/current_destination_display/text", "retained"},
            {"signon", "di/signon", "retained"},
            {"signoff", "di/signoff", "retained"},
            {"externaldisplay", "pe/dpi/externaldisplay", "retained"},
            {"deviation_information", "ei/deviation_information", ""},
            {"current_vehicle_journey/details", "oi/current_vehicle_journey/details", "retained"},
            {"current_vehicle_journey/expected_call", "oi/current_vehicle_journey/expected_call", "retained"}};
        BlockingQueue<Mqtt3Publish> queue = subscribe("oi/#", "pe/#", "di/+", "ei/deviation_information");
        for (String[] relay : relays) {
            // Each payload names its source topic, so crossed relays would show as mismatches; the
            // nested array and the decimal check that fields pass through unchanged.
            publishInternal(relay[0], "{\"imo\":9876543,\"from\":\"" + relay[0] + "\",\"stops\":[{\"name\":\"Quay\",\"at\":1.5}]}");
        }
        Map<String, String> relayed = receive(queue, relays.length);
        // A fresh subscription receives only retained messages, so a key present here means the
        // relay kept the retain flag.
        Map<String, String> kept = retained("oi/#", "pe/#", "di/+", "ei/deviation_information");
        for (String[] relay : relays) {
            String expected = "{\"imo\":9876543,\"from\":\"" + relay[0] + "\",\"stops\":[{\"name\":\"Quay\",\"at\":1.5}]}";
            // Comparing JSON trees ignores field order and whitespace.
            assertEquals(JSON.readTree(expected), JSON.readTree(relayed.get(relay[1])), relay[1]);
            assertEquals(relay[2].equals("retained"), kept.containsKey(relay[1]), relay[1]);
        }
        // The imo value, present in every payload above, must also end up in Consumer.
        assertEquals(9876543, Consumer.getInstance().getImo());
    }

    @Test
    void emptyPayloadClearsTheRetainedRelay() throws Exception {
        String[][] relays = {
            {"current_vehicle_journey/details", "oi/current_vehicle_journey/details"},
            {"current_vehicle_journey/expected_call", "oi/current_vehicle_journey/expected_call"},
            {"dpi/nextstop", "pe/dpi/nextstop"},
            {"dpi/journey", "pe/dpi/journey"}};
        // For each topic, a retained copy is created first; an empty internal payload must then
        // remove it, with handled between steps so the broker is queried only after the client has
        // acted.
        for (String[] relay : relays) {
            publishInternal(relay[0], "{\"id\":1}");
            handled();
            assertTrue(retained(relay[1]).containsKey(relay[1]));
            publishInternal(relay[0], "");
            handled();
            assertFalse(retained(relay[1]).containsKey(relay[1]), relay[1]);
        }
        // The empty details message also clears the details stored in Consumer.
        assertNull(Consumer.getInstance().getCurrentVehicleJourneyDetails());
    }

    @Test
    void assignmentAttemptsAndRejectionsGoToTheOperatorOnlyWithRuterSchema() throws Exception {
        BlockingQueue<Mqtt3Publish> queue = subscribe("di/assignment_attempt/block", "gc/traffic/+/+/+/public/#");
        // With the schema flag off, neither the attempt nor the rejection may be forwarded; 500 ms
        // with nothing on either filter counts as proof.
        Context.MQTT_SCHEMA_RUTER = false;
        publishInternal("assignment_attempt", "{\"id\":\"a1\"}");
        publish("di/assignment_attempt/rejection", "{\"reason\":\"full\"}");
        handled();
        assertNull(queue.poll(500, TimeUnit.MILLISECONDS));
        Context.MQTT_SCHEMA_RUTER = true;
        publishInternal("assignment_attempt", "{\"id\":\"a1\"}");
        publish("di/assignment_attempt/rejection", "{\"reason\":\"full\"}");
        Map<String, String> sent = receive(queue, 2);
        // The forwarded attempt gains a vehicleRef made of the literal "0000000IMO" and Consumer's
        // imo; for imo 9876543 that is 0000000IMO9876543.
        assertEquals(JSON.readTree("{\"id\":\"a1\",\"vehicleRef\":\"0000000IMO" + Consumer.getInstance().getImo() + "\"}"),
                JSON.readTree(sent.get("di/assignment_attempt/block")));
        // The rejection reappears under gc/traffic with this run's environment, user and MMSI.
        assertEquals(JSON.readTree("{\"reason\":\"full\"}"),
                JSON.readTree(sent.get("gc/traffic/test/ferry/257123000/public/assignment_attempt_rejection")));
    }

    @Test
    void onlyTheFirstDoorConnectionAndZoneMessagesAreKept() throws Exception {
        // Each kind is sent twice with different values, and the assertions expect the first value
        // to remain, so later messages of these kinds must not overwrite it.
        publishInternal("door", "{\"open\":true}");
        publishInternal("current_connection", "{\"connections\":{\"trip1\":[1700000000000,1700000060000]}}");
        publishInternal("last_visited_manuever_zone", "{\"name\":\"Quay A\"}");
        publishInternal("last_visited_passenger_zone", "{\"name\":\"Deck 1\"}");
        publishInternal("door", "{\"open\":false}");
        publishInternal("current_connection", "{\"connections\":{\"trip2\":[1700000120000]}}");
        publishInternal("last_visited_manuever_zone", "{\"name\":\"Quay B\"}");
        publishInternal("last_visited_passenger_zone", "{\"name\":\"Deck 2\"}");
        handled();
        assertEquals(Boolean.TRUE, Consumer.getInstance().getGateState());
        // Only the first time in trip1's list is kept, giving 1700000000000; the second entry and
        // the later trip2 message are dropped.
        assertEquals(Map.of("trip1", 1700000000000L), Consumer.getInstance().getConnections());
        assertEquals("Quay A", Consumer.getInstance().getLastVisitedManueverZone());
        assertEquals("Deck 1", Consumer.getInstance().getLastVisitedPassengerZone());
    }

    @Test
    void silencePAKeepsThePASilentUntilItsEnd() throws Exception {
        // Called only to wait out any running silence, so that a new one can start.
        soundFiles();
        // The end of the silence is given as an absolute epoch time, 1.5 s from now.
        publishInternal("silence_pa", "{\"to\":" + (System.currentTimeMillis() + 1500) + "}");
        handled();
        assertTrue(SilenceSoundOutput.getInstance().isSilenced());
        // Once past the 1500 ms mark, the silence must end without any further message.
        Thread.sleep(1600);
        assertFalse(SilenceSoundOutput.getInstance().isSilenced());
    }

    @Test
    void playAudioPlaysResourceFilesOnTheBridgeOrThePAWithTheVideo() throws Exception {
        File screen = Files.createTempDirectory("screen").toFile();
        Context.VIDEO_PLAYER = "cp -t " + screen;
        Context.PA_SOUND_CARD_INDEX = -1;
        // A copy placed just outside the resource folder must still be refused when named with
        // "../".
        Files.copy(Paths.get(res("announce.mp3")), Paths.get(res("../outside.mp3")), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Set<String> before = soundFiles();
        publishInternal("play_audio", "{\"audioFile\":\"tone.opus\",\"output\":1}");
        publishInternal("play_audio", "{\"audioFile\":\"announce.mp3\",\"output\":2}");
        publishInternal("play_audio", "{\"audioFile\":\"../outside.mp3\",\"output\":1}");
        publishInternal("play_audio", "{\"audioFile\":\"announce.mp3\",\"output\":3}");
        // Exactly two of the four requests produce PCM, and a further second adds none; the video
        // is checked through the copied announce.mp4.
        assertEquals(2, newSound(before, 2));
        Thread.sleep(1000);
        assertEquals(2, newSound(before, 0));
        assertTrue(new File(screen, "announce.mp4").exists());
    }

    @Test
    void eiAudioContentAndUrlsAreWrittenAndPlayed() throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get(res("announce.mp3")));
        String opus = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(res("tone.opus"))));
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio.mp3", exchange -> {
            exchange.sendResponseHeaders(200, mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        server.start();
        Context.MQTT_SCHEMA_RUTER = true;
        Context.PA_SOUND_CARD_INDEX = -1;
        Set<String> before = soundFiles();
        // Three items cover inline OPUS, a URL and inline MP3, each sent to a different output,
        // and all three must produce a sound file.
        publish("ei/audio", "{\"audio\":["
                + "{\"content\":\"" + opus + "\",\"encoding\":\"OPUS\",\"output\":\"INTERNAL\"},"
                + "{\"contentURL\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/audio.mp3\",\"output\":\"DRIVER\"},"
                + "{\"content\":\"" + Base64.getEncoder().encodeToString(mp3) + "\",\"encoding\":\"MP3\",\"output\":\"EXTERNAL\"}]}");
        assertEquals(3, newSound(before, 3));
        server.stop(0);
    }

    @Test
    void mp3ContentIsConvertedToOpusUnderAHomeWithASpace() throws Exception {
        String mp3 = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(res("announce.mp3"))));
        String home = System.getProperty("user.home");
        // user.home is pointed at a directory whose name contains a space and is restored in
        // finally, because res and later tests resolve paths from it.
        File spaced = Files.createTempDirectory("ferry home").toFile();
        System.setProperty("user.home", spaced.getPath());
        try {
            String path = Consumer.getInstance().writeAudioContentToFile(mp3, "mp3");
            // The MP3 content must come back as a non-empty .opus file, with exactly one file left
            // in ferry/tmpaudio under the new home.
            assertTrue(path.endsWith(".opus") && new File(path).length() > 0, path);
            assertEquals(1, new File(spaced, "ferry/tmpaudio").list().length);
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
