/*
 * Vessel static data; imo reads 0 when the JSON lacks it.
 */
package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InternalVesselStatic extends Entity {

    @JsonProperty
    private int imo;

    public int getImo() {
        return imo;
    }
}
