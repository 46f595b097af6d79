/*
 * Play request naming an audio file and an output; output equals OUTPUT_CREW at 1 or OUTPUT_PA at
 * 2, and reads 0, matching neither, when the JSON omits it.
 */
package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InternalPlayAudio extends Entity {

    public static final int OUTPUT_CREW = 1;
    public static final int OUTPUT_PA = 2;

    @JsonProperty
    private String audioFile;

    public String getAudioFile() {
        return audioFile;
    }

    @JsonProperty
    private int output;

    public int getOutput() {
        return output;
    }
}
