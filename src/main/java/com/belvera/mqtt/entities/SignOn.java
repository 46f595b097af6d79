/*
 * Sign-on message from the signon topic; Entity keeps its fields.
 */
package com.belvera.mqtt.entities;

public class SignOn extends Entity {
}
