/*
 * Next stop message from dpi/nextstop; its fields are kept by Entity.
 */
package com.belvera.mqtt.entities;

public class DPINextStop extends Entity {
}
