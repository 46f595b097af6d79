/*
 * External display message; every field it carries is kept by Entity.
 */
package com.belvera.mqtt.entities;

public class ExternalDisplay extends Entity {
}
