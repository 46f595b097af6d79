/*
 * Sends the gate state that Consumer.getInstance().getGateState() supplies to the registration
 * system, over a new TCP connection for each call. A null state becomes the unknown request, true
 * the open one and false the closed one. One line is written and flushed, one reply line is read
 * and only logged, and the socket closes when the try block ends.
 */
package com.belvera.traffic.notificationclient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Date;

/**
 * Tells the registration system whether the automatic gate is open.
 */
public class AutomaticGateListener {

    private static AutomaticGateListener theInstance;

    public static synchronized AutomaticGateListener getInstance() {
        if (theInstance == null) {
            theInstance = new AutomaticGateListener();
        }
        return theInstance;
    }

    private AutomaticGateListener() {

    }

    public void dispatchCurrentStateToRegSystem() {
        Boolean gateState = Consumer.getInstance().getGateState();
        String request = InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_UNKNOWN;
        if (gateState != null) {
            request = gateState ? InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_OPEN : InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_CLOSED;
        }
        // Connects to REG_SYSTEM_HOST and REG_SYSTEM_PORT, localhost and 4501 unless the settings
        // change them; an I/O failure is logged, not thrown.
        try (Socket socket = new Socket(Context.REG_SYSTEM_HOST, Context.REG_SYSTEM_PORT)) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer.write(request);
            writer.newLine();
            writer.flush();
            // readLine() blocks until the peer sends a line or closes the connection, in which
            // case null is logged.
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Gate state " + request + " sent to the registration system, reply: " + reader.readLine());
        } catch (IOException e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to dispatch the gate state: " + e.toString());
        }
    }
}
