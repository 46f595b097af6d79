package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every message: the fields that a class does not declare are kept here, so a relayed
 * message goes out with all the fields it came with.
 */
public class Entity {

    private final Map<String, Object> otherFields = new LinkedHashMap<>();

    @JsonAnySetter
    public void setOtherField(String name, Object value) {
        otherFields.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getOtherFields() {
        return otherFields;
    }
}
