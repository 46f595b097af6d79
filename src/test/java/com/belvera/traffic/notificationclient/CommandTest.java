/*
 * Drives the shared running client through its command socket: each request is one or more lines,
 * and the reply is one line such as "200", "400" or "200#" plus a file name. Besides replies, the
 * tests check side effects: new PCM files from the players, a video file copied into a temp
 * directory, and a connection to the registration-system port. Several tests set Context fields
 * directly, and those values persist for every later test in the run.
 */
package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Set;

import static com.belvera.traffic.notificationclient.RunningClient.command;
import static com.belvera.traffic.notificationclient.RunningClient.newSound;
import static com.belvera.traffic.notificationclient.RunningClient.res;
import static com.belvera.traffic.notificationclient.RunningClient.soundFiles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandTest {

    @BeforeAll
    static void start() throws Exception {
        RunningClient.start();
        // Later tests assume this value; the player test switches it to 0 and back to -1.
        Context.PA_SOUND_CARD_INDEX = -1;
    }

    @Test
    void firstHelloSendsTheGateStateToTheRegistrationSystem() throws Exception {
        RunningClient.publishInternal("door", "{\"open\":true}");
        // The gate state must be known before the first command, so the test waits until the door
        // message has reached Consumer.
        while (Consumer.getInstance().getGateState() == null) {
            Thread.sleep(50);
        }
        Context.AUTOMATIC_GATE_INTEGRATION = true;
        // Forcing firstRun makes the next "1000" act as the first of the run, even if another test
        // already sent one.
        InputHandler.firstRun = true;
        try (ServerSocket regSystem = new ServerSocket(Context.REG_SYSTEM_PORT)) {
            // Accept waits at most 10 s, so the test fails instead of hanging if nothing connects.
            regSystem.setSoTimeout(10000);
            assertEquals("200", command("1000"));
            try (Socket socket = regSystem.accept()) {
                // The client is expected to send "6000" as its first line; "200" is answered, and
                // the loop below waits until firstRun is cleared.
                assertEquals("6000", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                new PrintWriter(socket.getOutputStream(), true).println("200");
            }
            while (InputHandler.firstRun) {
                Thread.sleep(50);
            }
            assertEquals("200", command("1000"));
            // A second "1000" must not contact the registration system again, so accept is
            // expected to time out after 1 s.
            regSystem.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, regSystem::accept);
        }
    }

    @Test
    void silencingThePASkipsItsPlaybackAndRefusesASecondSilence() throws Exception {
        // Snapshot of existing PCM files, so only playbacks from this test are counted; soundFiles
        // also waits out any silence left by an earlier test.
        Set<String> before = soundFiles();
        assertEquals("200", command("2000", "1500"));
        // A second "2000" while the first 1500 ms still runs is refused with "400", matching
        // SilenceSoundOutput.start returning false.
        assertEquals("400", command("2000", "1500"));
        assertEquals("200", command("4000"));
        // After a further second, "4000" must have written no sound, since it falls inside the
        // silence.
        Thread.sleep(1000);
        assertEquals(0, newSound(before, 0));
    }

    @Test
    void securityInfoPlaysTheAnnouncementOnThePAAndStartsTheVideo() throws Exception {
        File screen = Files.createTempDirectory("screen").toFile();
        // The video command becomes a copy into the temp directory, so starting the video shows up
        // as announce.mp4 appearing there.
        Context.VIDEO_PLAYER = "cp -t " + screen;
        Set<String> before = soundFiles();
        assertEquals("200", command("4000"));
        assertEquals(1, newSound(before, 1));
        Thread.sleep(500);
        assertTrue(new File(screen, "announce.mp4").exists());
    }

    @Test
    void customAudioFilePlaysOnTheBridgeOnlyFromTheResourceFolder() throws Exception {
        Set<String> before = soundFiles();
        assertEquals("200", command("5000#tone.opus"));
        assertEquals(1, newSound(before, 1));
        assertEquals("400", command("5000#missing.mp3"));
        // A relative path leading out of the resource folder is refused, just like a missing file.
        assertEquals("400", command("5000#../trase.txt"));
    }

    @Test
    void postDepartureAudioPlaysAndIsReportedOnlyWhenEnabledAndPresent() throws Exception {
        Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO = "announce.mp3";
        // With the post-departure audio disabled, both commands are refused even though the file
        // exists.
        Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO = false;
        assertEquals("400", command("9000"));
        assertEquals("400", command("10000"));
        Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO = true;
        // Once enabled, "10000" reports the configured file name after "200#".
        assertEquals("200#announce.mp3", command("10000"));
        Set<String> before = soundFiles();
        assertEquals("200", command("9000"));
        assertEquals(1, newSound(before, 1));
        // A configured file that does not exist makes both commands fail again.
        Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO = "missing.mp3";
        assertEquals("400", command("9000"));
        assertEquals("400", command("10000"));
    }

    @Test
    void unknownCommandIsRefused() throws Exception {
        assertEquals("400", command("1234"));
    }

    @Test
    void playersPlayMp3AndOpusCentredPannedAndOnThePASoundCard() throws Exception {
        String[] files = {res("announce.mp3"), res("tone.opus")};
        Set<String> before = soundFiles();
        // Pan 50 and, later, sound card index 0 exercise the panned and PA-card paths; both are
        // reset at the end because Context is shared.
        Context.PA_PAN = 50;
        NMEAHandler.playPAAudio(files);
        // Each call plays two files, so the expected total grows by two each time: 2, then 4, then
        // 6.
        assertEquals(2, newSound(before, 2));
        NMEAHandler.playBridgeAudio(files, "Playing test audio", false);
        assertEquals(4, newSound(before, 4));
        Context.PA_SOUND_CARD_INDEX = 0;
        NMEAHandler.playPAAudio(files);
        assertEquals(6, newSound(before, 6));
        Context.PA_SOUND_CARD_INDEX = -1;
        Context.PA_PAN = 0;
    }

    @Test
    void opusOfShortThenLongFramesPlaysToItsEndOnBothPlayers() throws Exception {
        Set<String> before = soundFiles();
        // Both players are called without a thread, so their PCM files are complete when listed
        // below.
        DefaultSoundCardPlayer.getInstance().playWithoutCreatingThread(res("frames.opus"), 50, true);
        SecondarySoundCardPlayer.getInstance().playWithoutCreatingThread(res("frames.opus"), 0);
        File[] played = new File("/tmp").listFiles((dir, name) -> name.startsWith("ferry-sound.pcm") && !before.contains(name));
        assertEquals(2, played.length);
        for (File file : played) {
            // 51 frames of 10 ms, then 13 of 40 ms: 49440 samples of 16 bits
            assertEquals(98880, file.length(), file.getName());
        }
    }
}
