/*
 * Starts its own thread on construction and feeds each line from the serial port, decoded as ASCII
 * and trimmed, to NMEAHandler.handleSentence(). The thread ends at end of stream, after a warning
 * on a read error, or at once when no port was given.
 */
package com.belvera.traffic.notificationclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import purejavacomm.SerialPort;

/**
 * Reads the GPS's NMEA sentences from the serial port, line by line, in its own thread.
 */
public class DataListener implements Runnable {

    public static int NMEA_BAUD_RATE = 4800;
    private SerialPort serialPort;

    public DataListener(SerialPort serialPort) {
        this.serialPort = serialPort;
        // The port is stored before start(), so the new thread sees it when run() begins.
        new Thread(this).start();
    }

    @Override
    public void run() {
        if (serialPort == null) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " No serial port, no GPS position");
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(serialPort.getInputStream(), StandardCharsets.US_ASCII));
            String line;
            while ((line = reader.readLine()) != null) {
                NMEAHandler.getInstance().handleSentence(line.trim());
            }
        } catch (IOException e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to read the serial port: " + e.toString());
        }
    }
}
