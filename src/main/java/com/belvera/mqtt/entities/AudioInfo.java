/*
 * One audio entry inside EIAudio. The content, encoding and contentURL getters give
 * Optional.empty() for missing values, while getOutput() returns null when the JSON lacks output;
 * other fields stay in Entity.
 */
package com.belvera.mqtt.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Optional;

public class AudioInfo extends Entity {

    @JsonProperty
    private String content;

    public Optional<String> getContent() {
        return Optional.ofNullable(content);
    }

    @JsonProperty
    private String encoding;

    public Optional<String> getEncoding() {
        return Optional.ofNullable(encoding);
    }

    @JsonProperty
    private String contentURL;

    public Optional<String> getContentURL() {
        return Optional.ofNullable(contentURL);
    }

    @JsonProperty
    private String output;

    public String getOutput() {
        return output;
    }
}
