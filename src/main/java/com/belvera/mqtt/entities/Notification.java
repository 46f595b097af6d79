/*
 * Notification message with no declared fields, kept by Entity.
 */
package com.belvera.mqtt.entities;

public class Notification extends Entity {
}
