/*
 * Arriving message for the consumer; Entity keeps all of its fields.
 */
package com.belvera.mqtt.entities;

public class DPIArriving extends Entity {
}
