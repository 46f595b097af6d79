/*
 * Checks that Context.load fills fields from the settings file, and that VIDEO_PLAYER, read before
 * the call, is left unchanged.
 */
package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContextTest {

    @Test
    void loadReadsTheSettingsFileAndKeepsTheRestAsTheyAre() {
        String videoPlayer = Context.VIDEO_PLAYER;
        Context.load();
        assertEquals("257123000", Context.MMSI);
        assertEquals(4600, Context.SERVER_PORT);
        assertTrue(Context.MQTT_SCHEMA_RUTER);
        assertEquals(videoPlayer, Context.VIDEO_PLAYER);
        assertEquals("test", Context.MQTT_ENV);
    }
}
