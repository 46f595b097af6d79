/*
 * Connections as a map from a string key to a list of long values; getConnections() returns null
 * when the field is absent.
 */
package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import java.util.Map;

public class InternalCurrentConnection extends Entity {

    @JsonProperty
    private Map<String, List<Long>> connections;

    public Map<String, List<Long>> getConnections() {
        return connections;
    }
}
