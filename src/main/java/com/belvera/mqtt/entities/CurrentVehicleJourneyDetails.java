/*
 * Journey details message; all of its JSON fields are kept by Entity.
 */
package com.belvera.mqtt.entities;

public class CurrentVehicleJourneyDetails extends Entity {
}
