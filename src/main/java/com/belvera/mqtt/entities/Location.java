/*
 * Location message; its fields are all held in Entity's map.
 */
package com.belvera.mqtt.entities;

public class Location extends Entity {
}
