/*
 * Sign-off message from the signoff topic; Entity keeps its fields.
 */
package com.belvera.mqtt.entities;

public class SignOff extends Entity {
}
