/*
 * Rejection message with no declared fields; Entity keeps every JSON field.
 */
package com.belvera.mqtt.entities;

public class AssignmentAttemptRejection extends Entity {
}
