/*
 * Message with no declared fields; Entity keeps each field it brings.
 */
package com.belvera.mqtt.entities;

public class DPIPA extends Entity {
}
