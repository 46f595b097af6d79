/*
 * Video play message; Entity keeps every field it carries.
 */
package com.belvera.mqtt.entities;

public class InternalPlayVideo extends Entity {
}
