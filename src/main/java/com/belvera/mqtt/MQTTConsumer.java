/*
 * Callback interface through which MQTTEngine hands on each broker message after MsgParser has
 * turned its JSON into an entity. MQTTEngine picks the method by topic and calls it from the MQTT
 * client's publish callback, and only when parsing gave a non-null entity, so a method never
 * receives a failed parse. Internal-topic methods get only the entity; the rejection and
 * empty-payload methods also get a topic string. The subscriptions use QoS 1, so one message may
 * be delivered, and a method called, more than once.
 */
package com.belvera.mqtt;

import com.belvera.mqtt.entities.AssignmentAttempt;
import com.belvera.mqtt.entities.AssignmentAttemptRejection;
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

/**
 * Receives the messages that MQTTEngine takes from the broker, each parsed into its entity.
 */
public interface MQTTConsumer {

    /**
     * Gets a Door parsed from the internal door topic; its open flag is false when the JSON lacks
     * it.
     */
    void doorStateReceived(Door door);

    void currentConnectionReceived(InternalCurrentConnection icc);

    void lastVisitedManueverZoneReceived(InternalLastVisitedManueverZone ilvmz);

    void lastVisitedPassengerZoneReceived(InternalLastVisitedPassengerZone ilvpz);

    void silencePAReceived(InternalSilencePA ispa);

    void playAudioReceived(InternalPlayAudio ipa);

    void leftQuayReceived(InternalLeftQuay ilq);

    void weatherAtLocationReceived(WeatherAtLocation wal);

    void notificationReceived(Notification notification);

    void playVideoReceived(InternalPlayVideo ipv);

    void assignmentAttemptReceived(AssignmentAttempt aa);

    /**
     * The topic passed here is the full topic name, di/assignment_attempt/rejection, not a name
     * stripped of the vessel prefix.
     */
    void assignmentAttemptRejectionReceived(AssignmentAttemptRejection aar, String topic);

    void externalTripMetaReceived(ExternalTripMeta etm);

    void vesselStaticReceived(InternalVesselStatic ivs);

    void dpiETA(DPIETA dpieta);

    void dpiJourney(DPIJourney dpij);

    void dpiNextStop(DPINextStop dpins);

    void dpiArriving(DPIArriving dpia);

    void locationReceived(Location location);

    void dpiPA(DPIPA dpipa);

    void currentDestinationDisplayReceived(CurrentDestinationDisplay cdd);

    void signOnReceived(SignOn signon);

    void signOffReceived(SignOff so);

    void eiAudio(EIAudio eia);

    void externalDisplay(ExternalDisplay ed);

    void deviationInformation(DeviationInformation di);

    void currentVehicleJourneyDetails(CurrentVehicleJourneyDetails cvjd);

    /**
     * Receives the topic with the internal prefix removed, e.g. door for
     * gc/traffic/test/ferry/0/internal/door, whenever an internal topic carries no payload, as
     * happens when its retained message is cleared; it is called even for names that have no
     * handler.
     */
    void emptyPayloadReceived(String topic);

    void CurrentVehicleJourneyExpectedCall(CurrentVehicleJourneyExpectedCall cvjec);

    void warningTrase(InternalWarningTrase iwt);

    void warningDangerZone(InternalWarningDangerZone iwdz);
}
