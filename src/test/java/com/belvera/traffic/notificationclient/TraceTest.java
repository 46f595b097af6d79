/*
 * Feeds NMEA sentences straight into NMEAHandler and reads back, through command "3000", the names
 * of the traces that hold the reported position. The reply is "NA" when no trace holds it, and
 * several names are joined with "#". Both tests share the position kept in NMEAHandler, so each
 * one first sends a sentence that sets a known position.
 */
package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.belvera.traffic.notificationclient.RunningClient.command;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TraceTest {

    @BeforeAll
    static void start() throws Exception {
        RunningClient.start();
    }

    private static String traces(String sentence) throws Exception {
        NMEAHandler.getInstance().handleSentence(sentence);
        return command("3000");
    }

    @Test
    void tracesHoldingThePositionAreListed() throws Exception {
        assertEquals("NA", traces("$GPRMC,120000,A,6000.000,N,01045.000,E,10.0,90.0,161226,,,A*00"));
        assertEquals("harbour", traces("$GPRMC,120001,A,5956.400,N,01046.800,E,10.0,90.0,161226,,,A*00"));
        // A $GNRMC sentence is taken like $GPRMC.
        assertEquals("harbour#pier", traces("$GNRMC,120002,A,5955.000,N,01045.000,E,10.0,90.0,161226,,,A*00"));
        // Positions in the southern and western hemispheres are matched as well.
        assertEquals("south", traces("$GPRMC,120003,A,3351.000,S,07039.000,W,10.0,90.0,161226,,,A*00"));
    }

    @Test
    void voidFixesAndOtherSentencesKeepThePosition() throws Exception {
        assertEquals("harbour", traces("$GPRMC,120001,A,5956.400,N,01046.800,E,10.0,90.0,161226,,,A*00"));
        // An RMC sentence with status V, and a GGA sentence, must both leave the last position as
        // it was.
        assertEquals("harbour", traces("$GPRMC,120004,V,6000.000,N,01045.000,E,10.0,90.0,161226,,,N*00"));
        assertEquals("harbour", traces("$GPGGA,120005,6000.000,N,01045.000,E,1,08,0.9,10.0,M,40.0,M,,*00"));
    }
}
