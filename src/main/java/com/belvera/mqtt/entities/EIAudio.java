/*
 * ei/audio message holding a list of AudioInfo entries; getAudio() returns null when audio is
 * absent.
 */
package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

public class EIAudio extends Entity {

    @JsonProperty
    private List<AudioInfo> audio;

    public List<AudioInfo> getAudio() {
        return audio;
    }
}
