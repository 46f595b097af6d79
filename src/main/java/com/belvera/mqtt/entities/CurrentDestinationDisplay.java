/*
 * Destination display message with no declared fields; Entity keeps them all.
 */
package com.belvera.mqtt.entities;

public class CurrentDestinationDisplay extends Entity {
}
