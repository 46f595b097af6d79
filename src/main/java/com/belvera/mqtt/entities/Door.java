/*
 * Door state; open reads false when the JSON omits it.
 */
package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Door extends Entity {

    @JsonProperty
    private boolean open;

    public boolean isOpen() {
        return open;
    }
}
