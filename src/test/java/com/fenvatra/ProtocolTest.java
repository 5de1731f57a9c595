/*
 * Drives Protocol's LED, group, plug, meter and timer commands against the box that BoxTest serves
 * at 127.0.0.1. Each test checks Protocol's own results, meaning its returned booleans and its
 * dev_Info and plug_Info tables, and also what the box received or stored. Direct commands return
 * true on a good reply and false for an unknown address or a bad reply. Group commands return
 * nothing, so the tests wait for their effects on the box. Ids are sent as two hex digits and
 * index the tables by their value, so plug "0A" lands in plug_Info[10].
 */
package com.fenvatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** Protocol's commands against the box stand-in, and the rules they rest on. */
public class ProtocolTest extends BoxTest {
    private final Protocol protocol = new Protocol();

    @Before
    public void pointAtTheBox() {
        // JUnit makes a new test instance for each method, so every test starts with a fresh
        // Protocol at this address.
        protocol.IP = "127.0.0.1";
    }

    @Test
    public void ledCommands() throws Exception {
        assertTrue(protocol.Device_Scan("2"));
        assertTrue(protocol.Device_Read("2"));
        // Device_Read fills dev_Info[2]: group 3, type 4, and PWM_1 at 0 before any brightness is
        // set.
        assertEquals("3", protocol.dev_Info[2].GID);
        assertEquals("4", protocol.dev_Info[2].device_Type);
        assertEquals(0, protocol.dev_Info[2].PWM_1);

        assertTrue(protocol.Switch_Set("2", "1"));
        // The four channel values come back in the same order on the next read, as asserted below.
        assertTrue(protocol.BN_Set("2", 200, 5, 1, 0));
        assertTrue(protocol.Device_Read("2"));
        assertEquals(Arrays.asList(200, 5, 1, 0), Arrays.asList(protocol.dev_Info[2].PWM_1, protocol.dev_Info[2].PWM_2, protocol.dev_Info[2].PWM_3, protocol.dev_Info[2].PWM_4));
        assertTrue(protocol.GID_Set("2", "6"));
        assertEquals("6", box.device(2).gid);
        assertTrue(protocol.RF_Set("2", "1", true));
        assertTrue(box.device(2).rf);
        assertTrue(protocol.RFID_Set("2", "6", "1", "12AB34CD"));
        assertEquals("12AB34CD", box.device(2).rfid);
        // Once device 2 moves to address 1F it answers scans only there, so the scan of "2" now
        // fails.
        assertTrue(protocol.HID_Set("2", "1F"));
        assertTrue(protocol.Device_Scan("1F"));
        assertFalse(protocol.Device_Scan("2"));

        // Group 3 holds device 1 but not device 3, so only device 1 turns on; the _G calls give no
        // result, hence the waits on box state.
        protocol.Switch_Set_G("3", "1");
        protocol.BN_Set_G("3", 9, 8, 7, 6);
        waitFor(() -> box.device(1).pwm[3] == 6);
        assertTrue(box.device(1).on);
        assertFalse(box.device(3).on);
        // Setting the group to 4 reaches device 3 as well; group F then still switches device 3
        // on, so F acts for every group.
        protocol.GID_Set_G("4");
        waitFor(() -> "4".equals(box.device(3).gid));
        protocol.Switch_Set_G("F", "1");
        waitFor(() -> box.device(3).on);
    }

    @Test
    public void plugSwitch() {
        // Plug 0A answers the scan and 0B does not.
        assertTrue(protocol.Plug_Scan("0A"));
        assertFalse(protocol.Plug_Scan("0B"));
        assertTrue(protocol.Plug_Switch_Set("0A", "1"));
        assertTrue(protocol.Plug_Switch_get("0A"));
        // Plug_Switch_get refreshes plug_Info[10], whose sts follows the switch: true after "1",
        // false after "0".
        assertTrue(protocol.plug_Info[10].sts);
        assertTrue(protocol.Plug_Switch_Set("0A", "0"));
        assertTrue(protocol.Plug_Switch_get("0A"));
        assertFalse(protocol.plug_Info[10].sts);
    }

    @Test
    public void plugMeterScalesEachReading() throws Exception {
        assertTrue(protocol.Plug_Switch_Set("0A", "1"));
        assertTrue(protocol.Plug_Meter_Read("0A", Protocol.DATA_VOLTAGE));
        assertTrue(protocol.Plug_Meter_Read("0A", Protocol.DATA_CURRENT));
        assertTrue(protocol.Plug_Meter_Read("0A", Protocol.DATA_POWER));
        assertTrue(protocol.Plug_Meter_Read("0A", Protocol.DATA_FREQ));
        // With the plug on, the scaled readings are 220 V, 0.5 A, 110 W (220 × 0.5) and 60 Hz; a
        // delta of 0 demands exact values.
        assertEquals(220.0, protocol.plug_Info[10].vRMS, 0);
        assertEquals(0.5, protocol.plug_Info[10].iRMS, 0);
        assertEquals(110.0, protocol.plug_Info[10].Power, 0);
        assertEquals(60.0, protocol.plug_Info[10].freq, 0);

        // Gives the plug time to accumulate energy, so the first total is above zero.
        Thread.sleep(300);
        assertTrue(protocol.Plug_Meter_Read("0A", Protocol.DATA_SUMPOWER));
        double energy = protocol.plug_Info[10].sumPower;
        assertTrue(energy > 0);
        assertTrue(protocol.Plug_Meter_Read("0A", Protocol.DATA_SUMPOWER));
        assertTrue(protocol.plug_Info[10].sumPower > energy);
        assertTrue(protocol.Plug_Meter_Reset("0A"));
        assertTrue(protocol.Plug_Switch_Set("0A", "0"));
        assertTrue(protocol.Plug_Meter_Read("0A", Protocol.DATA_SUMPOWER));
        // After the reset the total starts again below the earlier reading, and with the plug off
        // the current reads exactly 0.
        assertTrue(protocol.plug_Info[10].sumPower < energy);
        assertTrue(protocol.Plug_Meter_Read("0A", Protocol.DATA_CURRENT));
        assertEquals(0.0, protocol.plug_Info[10].iRMS, 0);
    }

    @Test
    public void plugTimer() {
        assertTrue(protocol.Plug_Timer_Enable("0A", true));
        assertTrue(box.device(10).timer);
        assertTrue(protocol.Plug_SetTime("0A", 13, 45));
        assertEquals(13, box.device(10).hour);
        assertEquals(45, box.device(10).minute);
        // Event slot "2" is stored at index 1 of the plug's arrays, so slots count from 1.
        assertTrue(protocol.Plug_SetEvent_Time("0A", "2", 7, 30, 22, 5));
        assertTrue(protocol.Plug_SetEvent_Enable("0A", "2", true));
        assertTrue(protocol.Plug_GetEvent_Time("0A", "2"));
        Protocol.Plug_Info plug = protocol.plug_Info[10];
        assertArrayEquals(new int[]{7, 30, 22, 5}, new int[]{plug.sHour[1], plug.sMin[1], plug.eHour[1], plug.eMin[1]});
        assertTrue(plug.enable[1]);
        assertTrue(protocol.Plug_SetEvent_Enable("0A", "2", false));
        assertTrue(protocol.Plug_GetEvent_Time("0A", "2"));
        assertFalse(plug.enable[1]);
        assertTrue(protocol.Plug_Timer_Enable("0A", false));
        assertFalse(box.device(10).timer);
    }

    @Test
    public void framesCarryTheChecksumAndPaddedIds() {
        // The box records frames without their framing; the id is padded to two hex digits, so "1"
        // goes out as "01" in "001" and "A" as "0A" in "20A1" plus zero fill.
        assertTrue(protocol.Device_Scan("1"));
        assertTrue(protocol.Switch_Set("A", "1"));
        assertEquals(Arrays.asList("001", "20A10000000"), box.received());
        // Every direct command returns false for an address the box does not have.
        assertFalse(protocol.Device_Scan("9"));
        assertFalse(protocol.Device_Read("9"));
        assertFalse(protocol.Plug_Switch_Set("0B", "1"));
        assertFalse(protocol.Plug_Switch_get("0B"));
        assertFalse(protocol.Plug_GetEvent_Time("0B", "1"));
        assertFalse(protocol.RFID_Set("9", "3", "1", "12AB34CD"));
    }

    @Test
    public void aReplyWithAWrongChecksumFails() throws Exception {
        // Frees port 5000 for the socket below, which replies with a bad checksum; reuse-address
        // lets it bind while the closed port still lingers.
        box.close();
        try (ServerSocket liar = new ServerSocket()) {
            liar.setReuseAddress(true);
            liar.bind(new InetSocketAddress("127.0.0.1", 5000));
            Thread answer = new Thread(() -> {
                // Serves two connections, one for each call below: the first reply answers
                // Device_Scan and the second answers Plug_Meter_Read.
                for (int i = 0; i < 2; i++) {
                    try (Socket s = liar.accept()) {
                        InputStream in = s.getInputStream();
                        // Reads the request up to its closing '?' so that the reply follows a
                        // complete frame.
                        while (in.read() != '?') {
                        }
                        s.getOutputStream().write((i == 0 ? ":0001FF?" : ":R1000000000000FF?").getBytes());
                    } catch (Exception e) {
                        // accept fails once the server socket closes, and that ends the thread.
                        return;
                    }
                }
            });
            answer.start();
            assertFalse(protocol.Device_Scan("1"));
            assertFalse(protocol.Plug_Meter_Read("0A", Protocol.DATA_VOLTAGE));
        }
        // With the port closed nothing answers, so a failed connection also gives false.
        assertFalse(protocol.Switch_Set("1", "1"));
    }
}
