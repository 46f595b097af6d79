/*
 * Left quay message with no declared fields; Entity keeps them.
 */
package com.belvera.mqtt.entities;

public class InternalLeftQuay extends Entity {
}
