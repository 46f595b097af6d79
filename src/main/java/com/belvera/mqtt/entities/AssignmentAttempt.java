/*
 * Assignment attempt carrying vehicleRef, which callers may set before serialising; other fields
 * stay in Entity.
 */
package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AssignmentAttempt extends Entity {

    @JsonProperty
    private String vehicleRef;

    public void setVehicleRef(String vehicleRef) {
        this.vehicleRef = vehicleRef;
    }
}
