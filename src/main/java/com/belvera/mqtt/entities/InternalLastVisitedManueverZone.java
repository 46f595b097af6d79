/*
 * Zone message whose name reads null when the JSON omits it.
 */
package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InternalLastVisitedManueverZone extends Entity {

    @JsonProperty
    private String name;

    public String getName() {
        return name;
    }
}
