/*
 * Holds the client's settings as public static fields with defaults and lets load() override them
 * from a properties file. load() walks every public field by reflection, looks up the key equal to
 * the field's name and converts the trimmed text by the field's type. Code that reads a setting
 * before load() runs sees the default.
 */
package com.belvera.traffic.notificationclient;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Properties;

/**
 * The client's settings. Context.load() reads ~/ferry/config.properties, each key being the name of
 * a field; a setting that the file lacks keeps its default.
 */
public class Context {

    public static String SELECTED_NMEA_SERIAL_PORT = "/dev/ttyUSB0";
    public static boolean PLAY_NO_EN = false;
    public static boolean MQTT_SCHEMA_RUTER = false;
    public static boolean AUTOMATIC_GATE_INTEGRATION = false;
    public static boolean PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO = false;
    public static String AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO = "";
    public static int SERVER_PORT = 4500;
    public static String REG_SYSTEM_HOST = "localhost";
    public static int REG_SYSTEM_PORT = 4501;
    public static String MQTT_HOST = "localhost";
    public static int MQTT_PORT = 1883;
    public static String MQTT_ENV = "test";
    public static String MQTT_USER = "ferry";
    public static String MMSI = "0";
    public static int PA_SOUND_CARD_INDEX = -1;
    public static int BRIDGE_PAN = 100;
    public static int PA_PAN = 0;
    public static String VIDEO_PLAYER = "vlc --play-and-exit --fullscreen";

    public static void load() {
        String path = System.getProperty("user.home") + "/ferry/config.properties";
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " No settings read from " + path + ", using defaults: " + e.toString());
            return;
        }
        try {
            // Keys must match field names exactly, e.g. MQTT_PORT=8883; getFields() returns the
            // fields in no fixed order.
            for (Field field : Context.class.getFields()) {
                String value = properties.getProperty(field.getName());
                if (value == null) {
                    continue;
                }
                value = value.trim();
                if (field.getType() == int.class) {
                    // A non-numeric value throws NumberFormatException out of load(), leaving
                    // whichever fields came earlier already set.
                    field.setInt(null, Integer.parseInt(value));
                } else if (field.getType() == boolean.class) {
                    // Only true, in any letter case, gives true; yes or 1 give false.
                    field.setBoolean(null, Boolean.parseBoolean(value));
                } else {
                    // Strings take the trimmed text, so an empty value sets the field to an empty
                    // string.
                    field.set(null, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
