/*
 * ETA message from dpi/eta; Entity holds every field it carries.
 */
package com.belvera.mqtt.entities;

public class DPIETA extends Entity {
}
