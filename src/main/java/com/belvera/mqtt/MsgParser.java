/*
 * Converts between message JSON and the entity classes with one shared Jackson ObjectMapper.
 * parse() serves MQTTEngine's incoming side and reports failure as null; the from* methods
 * serialise entities for sending, each through toJson(). Because Entity collects the fields its
 * subclass does not declare and writes them back out, a message that is read and then serialised
 * keeps those fields.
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
import com.belvera.mqtt.entities.Entity;
import com.belvera.mqtt.entities.ExternalDisplay;
import com.belvera.mqtt.entities.InternalVesselStatic;
import com.belvera.mqtt.entities.SignOff;
import com.belvera.mqtt.entities.SignOn;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

public class MsgParser {

    private static MsgParser theInstance;

    /**
     * One mapper serves every caller; Jackson's ObjectMapper may be shared across threads while
     * its configuration stays unchanged, and it is never reconfigured here.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public static synchronized MsgParser getInstance() {
        if (theInstance == null) {
            theInstance = new MsgParser();
        }
        return theInstance;
    }

    private MsgParser() {

    }

    /**
     * Returns null, after a warning, when the payload is not a message of that type.
     */
    public <T> T parse(String json, Class<T> type) {
        try {
            // Fields the class does not declare do not fail the read, since Entity's any-setter
            // takes them: {"open":true,"side":"port"} read as Door sets open and stores side among
            // the other fields. The JSON literal null yields null with no warning.
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to parse " + type.getSimpleName() + ": " + e.getOriginalMessage());
            return null;
        }
    }

    /**
     * Wraps Jackson's checked exception in an unchecked one so the from* methods need no throws
     * clause; a failure reaches their caller.
     */
    private String toJson(Entity entity) {
        try {
            return mapper.writeValueAsString(entity);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each from* method only narrows the accepted type; the output holds the declared fields plus
     * the kept other fields.
     */
    public String fromAssignmentAttempts(AssignmentAttempt message) {
        return toJson(message);
    }

    public String fromAssignmentAttemptRejection(AssignmentAttemptRejection message) {
        return toJson(message);
    }

    public String fromVesselStatic(InternalVesselStatic message) {
        return toJson(message);
    }

    public String fromDPIETA(DPIETA message) {
        return toJson(message);
    }

    public String fromDPIJourney(DPIJourney message) {
        return toJson(message);
    }

    public String fromDPINextStop(DPINextStop message) {
        return toJson(message);
    }

    public String fromCurrentDestinationDisplay(CurrentDestinationDisplay message) {
        return toJson(message);
    }

    public String fromSignOn(SignOn message) {
        return toJson(message);
    }

    public String fromSignOff(SignOff message) {
        return toJson(message);
    }

    public String fromExternalDisplay(ExternalDisplay message) {
        return toJson(message);
    }

    public String fromDeviationInformation(DeviationInformation message) {
        return toJson(message);
    }

    public String fromCurrentVehicleJourneyDetails(CurrentVehicleJourneyDetails message) {
        return toJson(message);
    }

    public String fromCurrentVehicleJourneyExpectedCall(CurrentVehicleJourneyExpectedCall message) {
        return toJson(message);
    }
}
