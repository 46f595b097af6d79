/*
 * Keeps one MQTT 3 connection for the vessel and turns incoming publishes into MQTTConsumer calls.
 * connect() stores the identity, builds the internal topic prefix and a client that reconnects by
 * itself, registers received() for subscribed publishes and starts a clean-session connect; each
 * time the connection comes up, subscribe() asks for the prefix wildcard and two fixed topics.
 * received() picks the entity type by topic and hands the payload to route(), which parses it with
 * MsgParser and calls the consumer only on success. connect() must run before sendMsg() or
 * removeRetainFromTopic(), because only connect() creates the client.
 */
package com.belvera.mqtt;

import com.belvera.mqtt.entities.AssignmentAttempt;
import com.belvera.mqtt.entities.AssignmentAttemptRejection;
import com.belvera.mqtt.entities.CurrentDestinationDisplay;
import com.belvera.mqtt.entities.CurrentVehicleJourneyDetails;
import com.belvera.mqtt.entities.CurrentVehicleJourneyExpectedCall;
import com.belvera.mqtt.entities.DPIETA;
import com.belvera.mqtt.entities.DPIJourney;
import com.belvera.mqtt.entities.DPINextStop;
import com.belvera.mqtt.entities.DeviationInformation;
import com.belvera.mqtt.entities.Door;
import com.belvera.mqtt.entities.EIAudio;
import com.belvera.mqtt.entities.ExternalDisplay;
import com.belvera.mqtt.entities.InternalCurrentConnection;
import com.belvera.mqtt.entities.InternalLastVisitedManueverZone;
import com.belvera.mqtt.entities.InternalLastVisitedPassengerZone;
import com.belvera.mqtt.entities.InternalPlayAudio;
import com.belvera.mqtt.entities.InternalSilencePA;
import com.belvera.mqtt.entities.InternalVesselStatic;
import com.belvera.mqtt.entities.SignOff;
import com.belvera.mqtt.entities.SignOn;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.function.Consumer;

public class MQTTEngine {

    /**
     * Each constant up to TOPIC_CURRENT_VEHICLE_JOURNEY_EXPECTED_CALL is a name below the internal
     * prefix; names with a slash, such as dpi/eta, are still single switch cases because the
     * prefix subscription uses the multi-level wildcard.
     */
    public static final String TOPIC_DOOR = "door";
    public static final String TOPIC_CURRENT_CONNECTION = "current_connection";
    public static final String TOPIC_LAST_VISITED_MANUEVER_ZONE = "last_visited_manuever_zone";
    public static final String TOPIC_LAST_VISITED_PASSENGER_ZONE = "last_visited_passenger_zone";
    public static final String TOPIC_SILENCE_PA = "silence_pa";
    public static final String TOPIC_PLAY_AUDIO = "play_audio";
    public static final String TOPIC_ASSIGNMENT_ATTEMPT = "assignment_attempt";
    public static final String TOPIC_VESSEL_STATIC = "vessel_static";
    public static final String TOPIC_DPI_ETA = "dpi/eta";
    public static final String TOPIC_DPI_JOURNEY = "dpi/journey";
    public static final String TOPIC_DPI_NEXT_STOP = "dpi/nextstop";
    public static final String TOPIC_CURRENT_DESTINATION_DISPLAY = "current_destination_display";
    public static final String TOPIC_SIGNON = "signon";
    public static final String TOPIC_SIGNOFF = "signoff";
    public static final String TOPIC_EXTERNAL_DISPLAY = "externaldisplay";
    public static final String TOPIC_DEVIATION_INFORMATION = "deviation_information";
    public static final String TOPIC_CURRENT_VEHICLE_JOURNEY_DETAILS = "current_vehicle_journey/details";
    public static final String TOPIC_CURRENT_VEHICLE_JOURNEY_EXPECTED_CALL = "current_vehicle_journey/expected_call";
    /**
     * These two are complete topic names outside the vessel prefix, subscribed and matched as they
     * stand.
     */
    public static final String TOPIC_EI_AUDIO = "ei/audio";
    public static final String TOPIC_ASSIGNMENT_ATTEMPT_REJECTION = "di/assignment_attempt/rejection";

    private static MQTTEngine theInstance;

    private Mqtt3AsyncClient client;

    private MQTTConsumer consumer;

    private String env;

    private String user;

    private String mmsi;

    /**
     * received() compares topics against this, and connect() sets it before building the client,
     * so it is in place before the first message can arrive.
     */
    private String internalPrefix;

    public static synchronized MQTTEngine getInstance() {
        if (theInstance == null) {
            theInstance = new MQTTEngine();
        }
        return theInstance;
    }

    private MQTTEngine() {

    }

    /**
     * Connects and subscribes; while the broker is away, the client reconnects by itself and
     * subscribes again.
     */
    public void connect(MQTTConsumer consumer, String host, int port, String env, String user, String mmsi) {
        this.consumer = consumer;
        this.env = env;
        this.user = user;
        this.mmsi = mmsi;
        // With env test, user ferry and mmsi 0 this gives gc/traffic/test/ferry/0/internal/.
        this.internalPrefix = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/internal/";
        // The client identifier follows the same pattern, e.g. ferry-0-notificationclient; an MQTT
        // broker keeps one connection per identifier, so a second client with the same user and
        // mmsi would make it close the first.
        client = MqttClient.builder().useMqttVersion3()
                .identifier(user + "-" + mmsi + "-notificationclient")
                .serverHost(host)
                .serverPort(port)
                .automaticReconnectWithDefaultConfig()
                .addConnectedListener(context -> subscribe())
                .addDisconnectedListener(context -> System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " MQTT disconnected: " + context.getCause().getMessage()))
                .buildAsync();
        // Registered before the connect is sent so that no publish arriving just after subscribing
        // is missed; the SUBSCRIBED filter passes only publishes matching this client's
        // subscriptions.
        client.publishes(MqttGlobalPublishFilter.SUBSCRIBED, this::received);
        // A clean session means the broker keeps no subscriptions across connections, which is why
        // subscribe() runs from the connected listener on every connect and reconnect; send()
        // returns without waiting for the connect to finish.
        client.connectWith().cleanSession(true).send();
    }

    private void subscribe() {
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " MQTT connected, subscribing to " + internalPrefix + "#");
        // The three subscribes are sent without waiting for their acknowledgements.
        for (String filter : new String[]{internalPrefix + "#", TOPIC_EI_AUDIO, TOPIC_ASSIGNMENT_ATTEMPT_REJECTION}) {
            client.subscribeWith().topicFilter(filter).qos(MqttQos.AT_LEAST_ONCE).send();
        }
    }

    private void received(Mqtt3Publish publish) {
        String topic = publish.getTopic().toString();
        String payload = new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
        // The two fixed topics are checked first; any other topic must start with the internal
        // prefix, and one matching neither is ignored.
        if (topic.equals(TOPIC_EI_AUDIO)) {
            route(payload, EIAudio.class, consumer::eiAudio);
        } else if (topic.equals(TOPIC_ASSIGNMENT_ATTEMPT_REJECTION)) {
            route(payload, AssignmentAttemptRejection.class, aar -> consumer.assignmentAttemptRejectionReceived(aar, topic));
        } else if (topic.startsWith(internalPrefix)) {
            // For gc/traffic/test/ferry/0/internal/dpi/eta the name is dpi/eta, which selects
            // TOPIC_DPI_ETA.
            String name = topic.substring(internalPrefix.length());
            // Checked before the switch because an empty payload is not JSON: the consumer learns
            // the name, even one with no case, and no parse is tried. Empty payloads on the two
            // fixed topics are not diverted; they fail to parse and are dropped after MsgParser's
            // warning.
            if (payload.isEmpty()) {
                consumer.emptyPayloadReceived(name);
                return;
            }
            switch (name) {
                case TOPIC_DOOR -> route(payload, Door.class, consumer::doorStateReceived);
                case TOPIC_CURRENT_CONNECTION -> route(payload, InternalCurrentConnection.class, consumer::currentConnectionReceived);
                case TOPIC_LAST_VISITED_MANUEVER_ZONE -> route(payload, InternalLastVisitedManueverZone.class, consumer::lastVisitedManueverZoneReceived);
                case TOPIC_LAST_VISITED_PASSENGER_ZONE -> route(payload, InternalLastVisitedPassengerZone.class, consumer::lastVisitedPassengerZoneReceived);
                case TOPIC_SILENCE_PA -> route(payload, InternalSilencePA.class, consumer::silencePAReceived);
                case TOPIC_PLAY_AUDIO -> route(payload, InternalPlayAudio.class, consumer::playAudioReceived);
                case TOPIC_ASSIGNMENT_ATTEMPT -> route(payload, AssignmentAttempt.class, consumer::assignmentAttemptReceived);
                case TOPIC_VESSEL_STATIC -> route(payload, InternalVesselStatic.class, consumer::vesselStaticReceived);
                case TOPIC_DPI_ETA -> route(payload, DPIETA.class, consumer::dpiETA);
                case TOPIC_DPI_JOURNEY -> route(payload, DPIJourney.class, consumer::dpiJourney);
                case TOPIC_DPI_NEXT_STOP -> route(payload, DPINextStop.class, consumer::dpiNextStop);
                case TOPIC_CURRENT_DESTINATION_DISPLAY -> route(payload, CurrentDestinationDisplay.class, consumer::currentDestinationDisplayReceived);
                case TOPIC_SIGNON -> route(payload, SignOn.class, consumer::signOnReceived);
                case TOPIC_SIGNOFF -> route(payload, SignOff.class, consumer::signOffReceived);
                case TOPIC_EXTERNAL_DISPLAY -> route(payload, ExternalDisplay.class, consumer::externalDisplay);
                case TOPIC_DEVIATION_INFORMATION -> route(payload, DeviationInformation.class, consumer::deviationInformation);
                case TOPIC_CURRENT_VEHICLE_JOURNEY_DETAILS -> route(payload, CurrentVehicleJourneyDetails.class, consumer::currentVehicleJourneyDetails);
                case TOPIC_CURRENT_VEHICLE_JOURNEY_EXPECTED_CALL -> route(payload, CurrentVehicleJourneyExpectedCall.class, consumer::CurrentVehicleJourneyExpectedCall);
                // Any other name is logged with its full topic and otherwise ignored.
                default -> System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " No handler for " + topic);
            }
        }
    }

    /**
     * Ties the entity class to the consumer method through T, so a case cannot hand an entity to
     * the wrong callback; a null from MsgParser, after a failed parse or a payload of the JSON
     * literal null, means the method is not called.
     */
    private <T> void route(String payload, Class<T> type, Consumer<T> method) {
        T message = MsgParser.getInstance().parse(payload, type);
        if (message != null) {
            method.accept(message);
        }
    }

    /**
     * The topic is used as given, with no vessel prefix added; the payload goes out as UTF-8 and
     * send() does not wait for the broker.
     */
    public void sendMsg(String payload, String topic, MqttQos qos, boolean retain) {
        client.publishWith().topic(topic).qos(qos).retain(retain).payload(payload.getBytes(StandardCharsets.UTF_8)).send();
    }

    /**
     * An empty retained message clears the message that the broker keeps for the topic.
     */
    public void removeRetainFromTopic(String topic) {
        // Subscribers to the topic, this client included for its internal topics, also receive
        // this empty message, which received() reports through emptyPayloadReceived().
        client.publishWith().topic(topic).qos(MqttQos.AT_LEAST_ONCE).retain(true).send();
    }

    /**
     * These getters return what the last connect() stored, or null before it.
     */
    public String getEnv() {
        return env;
    }

    public String getUser() {
        return user;
    }

    public String getMmsi() {
        return mmsi;
    }
}
