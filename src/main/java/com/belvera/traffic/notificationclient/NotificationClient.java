/*
 * Starts the client: loads settings into Context, connects the MQTT engine with the Consumer
 * instance and the broker settings from Context, and starts a DataListener on the IO board's
 * serial port. It then accepts command connections forever, handing each accepted socket to a new
 * InputHandler.
 */
package com.belvera.traffic.notificationclient;

import com.belvera.mqtt.MQTTEngine;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;

public class NotificationClient {

    public static void main(String[] args) throws IOException {
        // Must run first, as every later call reads its values from Context.
        Context.load();
        MQTTEngine.getInstance().connect(Consumer.getInstance(), Context.MQTT_HOST, Context.MQTT_PORT, Context.MQTT_ENV, Context.MQTT_USER, Context.MMSI);
        new DataListener(IOBoardCOM.getInstance().getSerialPort());
        try (ServerSocket server = new ServerSocket(Context.SERVER_PORT)) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Listening for commands on port " + Context.SERVER_PORT);
            while (true) {
                new InputHandler(server.accept());
            }
        }
    }
}
