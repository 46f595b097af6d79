/*
 * Deviation message without declared fields; Entity keeps all of them.
 */
package com.belvera.mqtt.entities;

public class DeviationInformation extends Entity {
}
