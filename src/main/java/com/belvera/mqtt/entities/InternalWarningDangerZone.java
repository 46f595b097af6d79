/*
 * Danger zone warning without declared fields; Entity keeps them all.
 */
package com.belvera.mqtt.entities;

public class InternalWarningDangerZone extends Entity {
}
