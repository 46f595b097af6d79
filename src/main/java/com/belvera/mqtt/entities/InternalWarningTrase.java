/*
 * Warning message with no declared fields; all stay in Entity.
 */
package com.belvera.mqtt.entities;

public class InternalWarningTrase extends Entity {
}
