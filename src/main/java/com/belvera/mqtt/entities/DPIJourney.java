/*
 * Journey message from dpi/journey; all fields live in Entity's map.
 */
package com.belvera.mqtt.entities;

public class DPIJourney extends Entity {
}
