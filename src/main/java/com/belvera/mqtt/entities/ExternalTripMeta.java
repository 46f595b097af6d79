/*
 * Trip meta message with no declared fields, all kept by Entity.
 */
package com.belvera.mqtt.entities;

public class ExternalTripMeta extends Entity {
}
