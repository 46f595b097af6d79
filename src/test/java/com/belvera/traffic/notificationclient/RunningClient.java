package com.belvera.traffic.notificationclient;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import io.moquette.broker.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The client as NotificationClient.main starts it, with ~/ferry from src/test/resources, beside an
 * embedded broker; started once for all the tests.
 */
final class RunningClient {

    /**
     * Name prefix of the PCM files in /tmp; every file the helpers count starts with it.
     */
    private static final String SOUND_FILE = "ferry-sound.pcm";
    /**
     * Set once start has built it; while it is non-null, later start calls return at once.
     */
    private static Mqtt3BlockingClient publisher;

    static synchronized void start() throws Exception {
        if (publisher != null) {
            return;
        }
        // Old PCM files are removed first, so counts start from nothing.
        for (File old : new File("/tmp").listFiles((dir, name) -> name.startsWith(SOUND_FILE))) {
            old.delete();
        }
        Properties broker = new Properties();
        broker.setProperty("host", "127.0.0.1");
        broker.setProperty("port", "1884");
        broker.setProperty("allow_anonymous", "true");
        // Persistence is off, so retained messages exist only for this broker run.
        broker.setProperty("persistence_enabled", "false");
        new Server().startServer(broker);
        Thread client = new Thread(() -> {
            try {
                NotificationClient.main(new String[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // A daemon thread, so main's endless accept loop does not keep the JVM alive after the
        // tests.
        client.setDaemon(true);
        client.start();
        publisher = MqttClient.builder().useMqttVersion3().identifier("test-publisher").serverHost("127.0.0.1").serverPort(1884).buildBlocking();
        publisher.connect();
        // main starts asynchronously, so start republishes an internal signon every 200 ms until
        // its relay on di/signon proves the client is connected and subscribed.
        BlockingQueue<Mqtt3Publish> relayed = subscribe("di/signon");
        while (relayed.poll(200, TimeUnit.MILLISECONDS) == null) {
            publishInternal("signon", "{}");
        }
    }

    static String command(String... lines) throws IOException {
        try (Socket socket = new Socket("localhost", Context.SERVER_PORT)) {
            // If no reply comes within 10 s, readLine throws instead of hanging the test.
            socket.setSoTimeout(10000);
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            // All lines are sent before reading, and only the first reply line is returned.
            for (String line : lines) {
                writer.println(line);
            }
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    static void publish(String topic, String payload) {
        // A QoS 1 blocking send returns once the broker has acknowledged the message, not once the
        // client has handled it.
        publisher.publishWith().topic(topic).qos(MqttQos.AT_LEAST_ONCE).payload(payload.getBytes(StandardCharsets.UTF_8)).send();
    }

    static void publishInternal(String name, String payload) {
        // The topic is built from the same Context values that main passes to the MQTT engine.
        publish("gc/traffic/" + Context.MQTT_ENV + "/" + Context.MQTT_USER + "/" + Context.MMSI + "/internal/" + name, payload);
    }

    static BlockingQueue<Mqtt3Publish> subscribe(String... filters) {
        BlockingQueue<Mqtt3Publish> received = new LinkedBlockingQueue<>();
        // Each call opens a new connection with a random identifier, so subscriptions from
        // different calls never share a session.
        Mqtt3BlockingClient subscriber = MqttClient.builder().useMqttVersion3().identifier(UUID.randomUUID().toString())
                .serverHost("127.0.0.1").serverPort(1884).buildBlocking();
        // The callback is registered before connecting and subscribing, so no message, retained
        // ones included, can arrive before a listener exists.
        subscriber.toAsync().publishes(MqttGlobalPublishFilter.ALL, received::add);
        subscriber.connect();
        for (String filter : filters) {
            subscriber.subscribeWith().topicFilter(filter).qos(MqttQos.AT_LEAST_ONCE).send();
        }
        return received;
    }

    /**
     * The retained messages under the filters, by topic.
     */
    static Map<String, String> retained(String... filters) throws InterruptedException {
        Map<String, String> messages = new HashMap<>();
        BlockingQueue<Mqtt3Publish> received = subscribe(filters);
        Mqtt3Publish publish;
        // Retained messages arrive right after subscribing; a 500 ms gap with nothing new is taken
        // as the end of them.
        while ((publish = received.poll(500, TimeUnit.MILLISECONDS)) != null) {
            messages.put(publish.getTopic().toString(), new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8));
        }
        return messages;
    }

    /**
     * The sound card stand-in's files so far, once a silence of the PA is over.
     */
    static Set<String> soundFiles() throws InterruptedException {
        while (SilenceSoundOutput.getInstance().isSilenced()) {
            Thread.sleep(100);
        }
        return new HashSet<>(Set.of(new File("/tmp").list((dir, name) -> name.startsWith(SOUND_FILE))));
    }

    /**
     * How many playbacks have written PCM since before, waiting up to 15 s for expected of them.
     */
    static int newSound(Set<String> before, int expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Only files holding data count, so a playback that has created its file but not yet
            // written to it is not counted yet.
            File[] played = new File("/tmp").listFiles((dir, name) -> name.startsWith(SOUND_FILE) && !before.contains(name));
            int count = 0;
            for (File file : played) {
                count += file.length() > 0 ? 1 : 0;
            }
            // Returns as soon as expected is reached, so with expected 0 the count is taken at
            // once; after 15 s it returns whatever it has, letting the assertion show the
            // shortfall.
            if (count >= expected || System.currentTimeMillis() > end) {
                return count;
            }
            Thread.sleep(100);
        }
    }

    static String res(String name) {
        // Reads user.home on every call, so changing that property changes where the path points.
        return System.getProperty("user.home") + "/ferry/res/" + name;
    }
}
