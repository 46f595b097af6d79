/*
 * Expected call message; it declares no fields, so Entity keeps every one.
 */
package com.belvera.mqtt.entities;

public class CurrentVehicleJourneyExpectedCall extends Entity {
}
