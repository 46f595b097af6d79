/*
 * Passenger zone message; getName() is null if the JSON has no name.
 */
package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InternalLastVisitedPassengerZone extends Entity {

    @JsonProperty
    private String name;

    public String getName() {
        return name;
    }
}
