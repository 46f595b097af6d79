/*
 * Silence request whose to value reads 0 when the JSON omits it.
 */
package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InternalSilencePA extends Entity {

    @JsonProperty
    private long to;

    public long getTo() {
        return to;
    }
}
