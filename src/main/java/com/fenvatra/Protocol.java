/*
 * Sends text commands to addressed devices and smart plugs over a TCP socket, and keeps what the
 * replies report in two 256-entry tables indexed by the hex device ID. Each public command method
 * first closes any open connection and reconnects with the shared IP and Port through
 * Socket_Connect. It then frames the command with Protocol_Send and closes the socket again; all
 * but the three _G group methods also read a reply, through Protocol_Receive or
 * Protocol_Receive_Byte, before closing. Frames are ':' + payload + two uppercase hex checksum
 * digits + '?', and replies must pass the same XOR-0xaa checksum before their status character or
 * fields are used. IP has to be set before any command.
 */
package com.fenvatra;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one connection at a time in socket, in, out and Status_Socket_Connect, so its command
 * methods share that state; calling them from several threads at once would let one command close
 * another's socket.
 */
public class Protocol {
    /*******************************************************************
     *** Global Param
     *******************************************************************/
    public final static int DATA_VOLTAGE = 0x01;
    /**
     * Along with DATA_VOLTAGE, these are the dataType codes for Plug_Meter_Read; each is appended
     * to the command as a decimal digit and also selects which Plug_Info field the reply fills.
     */
    public final static int DATA_CURRENT = 0x02;
    public final static int DATA_POWER = 0x03;
    public final static int DATA_SUMPOWER = 0x04;
    public final static int DATA_FREQ = 0x06;

    public final static double METER_MAX_POWER = 1500d;

    private Socket socket;
    /**
     * Set by Socket_Connect and read by its connect thread, so it always points at the address of
     * the latest connect attempt.
     */
    private InetSocketAddress isa;
    /**
     * Volatile because the streams are assigned on the connect thread and then used by the
     * caller's thread and by the reader threads.
     */
    private volatile InputStream in;
    private volatile BufferedOutputStream out;

    /**
     * Host that every command connects to; it has no default, so it must be assigned before the
     * first command.
     */
    public String IP;
    public int Port = 5000;
    public volatile boolean Status_Socket_Connect;        //true once the socket is connected

    private static final String RESP_OK = "0";
    /**
     * Every sent frame starts with this character, and Protocol_Receive and Protocol_Receive_Byte
     * drop it (0x3a) from replies.
     */
    private static final String STX = ":";
    /**
     * Ends every sent frame; the receive methods stop reading the buffer at it (0x3f).
     */
    private static final String ETX = "?";
    /**
     * Command letters occupy the first payload character; the methods below append the padded
     * two-digit HID and the arguments after it.
     */
    private static final String CMD_SCAN = "0";            //discover device HID
    private static final String CMD_GID_SET = "1";            //set device GID
    private static final String CMD_SWITCH_SET = "2";            //switch on/off
    private static final String CMD_BN_SET = "3";        //set device brightness
    private static final String CMD_RF_SET = "4";
    private static final String CMD_HID_SET = "5";
    private static final String CMD_INFO_READ = "6";            //read device information (GID/PWM/type/firmware ver.)

    private static final String CMD_RFID_SET = "7";

    /**
     * Group variants of the GID, switch and brightness commands; their methods send only and never
     * wait for a reply.
     */
    private static final String CMD_GID_SET_G = "A";
    private static final String CMD_SWITCH_SET_G = "B";
    private static final String CMD_BN_SET_G = "C";

    /**
     * Smart plug command letters; R and S take a sub-command digit after the ID that selects the
     * read, reset or timer action.
     */
    private static final String CMD_PLUG_SCAN = "P";
    private static final String CMD_PLUG_SWITCH = "Q";
    private static final String CMD_PLUG_READ = "R";
    private static final String CMD_PLUG_TIMER = "S";

    /**
     * One entry per possible two-digit hex ID, so index Integer.parseInt(HID, 16) ranges 0 to 255;
     * for example, HID "1A" uses entry 26.
     */
    public Device_Info[] dev_Info = new Device_Info[256];
    public Plug_Info[] plug_Info = new Plug_Info[256];

    /**
     * *****************************************************************
     * ** Protocol Initialize
     * ****************************************************************
     */
    public Protocol() {
        // Fills both tables up front so that the command methods can write fields without null
        // checks; each plug gets five timer event slots, addressed by eventID 1 to 5.
        for (int i = 0; i < dev_Info.length; i++) {
            dev_Info[i] = new Device_Info();
            plug_Info[i] = new Plug_Info();
            plug_Info[i].enable = new boolean[5];
            plug_Info[i].sHour = new int[5];
            plug_Info[i].sMin = new int[5];
            plug_Info[i].eHour = new int[5];
            plug_Info[i].eMin = new int[5];
        }
    }

    /**
     * *****************************************************************
     * ** Connect Socket
     * ****************************************************************
     */
    public boolean Socket_Connect(String IP, int Port) {
        // Starts a fresh socket for each call; the previous one must already have been closed by
        // Socket_Close.
        try {
            socket = new Socket();
            isa = new InetSocketAddress(IP, Port);

            // The blocking connect runs on a separate thread, so the calling thread does not do
            // the network I/O itself; it only waits the fixed sleep below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Gives up after 1000 ms of connecting; the 2000 ms read timeout that
                        // follows is what ends a read that gets no reply.
                        socket.connect(isa, 1000); // <<< Timeout 設定
                        socket.setKeepAlive(true);
                        socket.setSoTimeout(2000);
                        in = socket.getInputStream();
                        out = new BufferedOutputStream(socket.getOutputStream());
                        Status_Socket_Connect = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Status_Socket_Connect = false;
                        Log.v("Folus_Debug", e.getMessage());
                    }
                }
            }).start();
            // The result is whatever the flag holds 200 ms after the thread starts; a connection
            // that completes after that sets the flag to true only once this method has already
            // returned.
            Thread.sleep(200);
            return Status_Socket_Connect;
        } catch (Exception e) {
            e.printStackTrace();
            Status_Socket_Connect = false;
        }
        return false;
    }

    /**
     * Closes the socket and then both streams; any exception, such as a null socket when no
     * connection was ever made, is caught, clears the flag and returns false.
     */
    public boolean Socket_Close() {
        try {
            socket.close();
            in.close();
            out.close();
            Status_Socket_Connect = false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Status_Socket_Connect = false;
            return false;
        }
    }

    //**************************************************
    //** device HID scan
    //**************************************************
    public boolean Device_Scan(String HID) {
        // Result is true only when the device's reply passes the checksum and carries RESP_OK at
        // index 1.
        boolean sts;
        // Pads a one-digit HID to two characters, so "5" becomes "05"; the same padding is used by
        // every HID-addressed command.
        String Message = CMD_SCAN + (HID.length() > 1 ? HID : "0" + HID);
        // Each command opens its own connection, so any connection still open is closed first;
        // commands cannot share one socket.
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            // A failed read or checksum arrives as "NA", whose second character is 'A', so it
            // always lands in the else branch.
            if (Message.substring(1, 2).equals(RESP_OK)) {
                // Records the scan result in the device table; HID must be valid hex, or parseInt
                // throws NumberFormatException, which this method does not catch.
                dev_Info[Integer.parseInt(HID, 16)].sts = true;
                sts = true;
            } else {
                dev_Info[Integer.parseInt(HID, 16)].sts = false;
                sts = false;
            }
        } else {
            Socket_Close();
            sts = false;
        }
        return sts;
    }

    //**************************************************
    //** device GID set
    //**************************************************
    public boolean GID_Set(String HID, String GID) {
        boolean sts = true;
        // Payload is command, two-digit HID, GID and seven zeros; GID is inserted as given,
        // without padding.
        String Message = CMD_GID_SET + (HID.length() > 1 ? HID : "0" + HID) + GID + "0000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            if (!Message.substring(1, 2).equals(RESP_OK))
                sts = false;
        } else {
            Socket_Close();
            sts = false;
        }
        return sts;
    }

    //*****************************************************
    //** device switch SET
    //*****************************************************
    public boolean Switch_Set(String HID, String sts) {
        boolean tr = true;
        // The sts string is inserted as given, right after the padded HID.
        String Message = CMD_SWITCH_SET + (HID.length() > 1 ? HID : "0" + HID) + sts + "0000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            if (!Message.substring(1, 2).equals(RESP_OK))
                tr = false;
        } else {
            Socket_Close();
            tr = false;
        }
        return tr;
    }

    //***************************************************
    //** device Breath/Brightness set
    //***************************************************
    public boolean BN_Set(String HID, int PWM_1, int PWM_2, int PWM_3, int PWM_4) {        //breath or brightness set
        // Each PWM value becomes two uppercase hex digits: 10 gives "0A", 255 gives "FF", and 1
        // gives "01". Values above 255 produce more than two digits and widen the payload.
        String Message = CMD_BN_SET + (HID.length() > 1 ? HID : "0" + HID) +
                (PWM_1 != 1 ? (Integer.toHexString(PWM_1).length() > 1 ? (Integer.toHexString(PWM_1).toUpperCase()) : "0" + Integer.toHexString(PWM_1).toUpperCase()) : "01") +
                (PWM_2 != 1 ? (Integer.toHexString(PWM_2).length() > 1 ? (Integer.toHexString(PWM_2).toUpperCase()) : "0" + Integer.toHexString(PWM_2).toUpperCase()) : "01") +
                (PWM_3 != 1 ? (Integer.toHexString(PWM_3).length() > 1 ? (Integer.toHexString(PWM_3).toUpperCase()) : "0" + Integer.toHexString(PWM_3).toUpperCase()) : "01") +
                (PWM_4 != 1 ? (Integer.toHexString(PWM_4).length() > 1 ? (Integer.toHexString(PWM_4).toUpperCase()) : "0" + Integer.toHexString(PWM_4).toUpperCase()) : "01");
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            // Unlike the flag-based methods, this one returns the status comparison directly.
            return Message.substring(1, 2).equals(RESP_OK);
        } else {
            Socket_Close();
            return false;
        }
    }

    //**************************************************
    //** device rf frequency setting
    //**************************************************
    public boolean RF_Set(String HID, String ID_Type, boolean onOff) {
        // onOff becomes a single "1" or "0" after ID_Type, followed by six zeros.
        String Message = CMD_RF_SET + (HID.length() > 1 ? HID : "0" + HID) + ID_Type + (onOff ? "1" : "0") + "000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            return Message.substring(1, 2).equals(RESP_OK);
        } else {
            Socket_Close();
            return false;
        }
    }

    //**************************************************
    //** device HID set
    //**************************************************
    public boolean HID_Set(String HID, String HID_New) {
        boolean sts = true;
        // Both the current and the new HID are padded to two digits, for example "3" and "B" give
        // "03" and "0B".
        String Message = CMD_HID_SET + (HID.length() > 1 ? HID : "0" + HID) + (HID_New.length() > 1 ? HID_New : "0" + HID_New) + "000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            if (!Message.substring(1, 2).equals(RESP_OK))
                sts = false;
        } else {
            Socket_Close();
            sts = false;
        }
        return sts;
    }

    //**************************************************
    //** device data read
    //**************************************************
    public boolean Device_Read(String HID) {
        // Asks for the device's stored settings; the payload is the command, the padded HID and
        // eight zeros.
        String Message = CMD_INFO_READ + (HID.length() > 1 ? HID : "0" + HID) + "00000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            // Length is the only check here; "NA" has length 2 and fails it. A passing reply is
            // parsed by fixed offsets up to index 14.
            if (Message.length() > 4) {
                // Fields are taken by position: GID at index 1, five two-digit hex values from
                // index 2 to 12, then device_Type and firmware_Version as one character each. For
                // example, "64" at index 2 gives PWM_1 = 100.
                dev_Info[Integer.parseInt(HID, 16)].GID = Message.substring(1, 2);
                dev_Info[Integer.parseInt(HID, 16)].PWM_1 = Integer.valueOf(Message.substring(2, 4), 16);
                dev_Info[Integer.parseInt(HID, 16)].PWM_2 = Integer.valueOf(Message.substring(4, 6), 16);
                dev_Info[Integer.parseInt(HID, 16)].PWM_3 = Integer.valueOf(Message.substring(6, 8), 16);
                dev_Info[Integer.parseInt(HID, 16)].PWM_4 = Integer.valueOf(Message.substring(8, 10), 16);
                dev_Info[Integer.parseInt(HID, 16)].PWM_Low_Spec = Integer.valueOf(Message.substring(10, 12), 16);
                dev_Info[Integer.parseInt(HID, 16)].device_Type = Message.substring(12, 13);
                dev_Info[Integer.parseInt(HID, 16)].firmware_Version = Message.substring(13, 14);
                return true;
            } else
                return false;
        } else {
            Socket_Close();
            return false;
        }
    }

    //**************************************************
    //** device RFID set/clear
    //**************************************************
    public boolean RFID_Set(String HID, String GID, String action, String RFID) {
        boolean sts = true;
        // Unlike the other device commands, GID comes before the padded HID here; action and a "0"
        // then precede the RFID.
        String Message = CMD_RFID_SET + GID + (HID.length() > 1 ? HID : "0" + HID) + action + "0" + RFID;
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            // Success is judged by the reply repeating RFID at chars 2 to 9, not by a status
            // character; a shorter reply, such as "NA", is a failure.
            if (Message.length() < 10 || !Message.substring(2, 10).equals(RFID))
                sts = false;
        } else {
            Socket_Close();
            sts = false;
        }
        return sts;
    }

    //************************************************
    //** GID set command, set device in specific GID
    //************************************************
    public void GID_Set_G(String GID) {
        // Sends "00" in the HID position, so the command is addressed by GID alone; nothing is
        // read back, so delivery is not confirmed.
        String Message = CMD_GID_SET_G + "00" + GID + "0000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Socket_Close();
        }
    }

    //************************************************
    //** switch set command, use to set current GID
    //************************************************
    public void Switch_Set_G(String GID, String sts) {
        // Only a single "0" is added before GID, so GID plus that pad fills the two-character
        // address field when GID is one character.
        String Message = CMD_SWITCH_SET_G + "0" + GID + sts + "0000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Socket_Close();
        }
    }

    //***************************************************
    //** device Breath/Brightness set, set current GID
    //***************************************************
    public void BN_Set_G(String GID, int PWM_1, int PWM_2, int PWM_3, int PWM_4) {        //breath or brightness set
        // Uses the same two-hex-digit PWM encoding as BN_Set, but nothing is read back and no
        // result is returned.
        String Message = CMD_BN_SET_G + "0" + GID +
                (PWM_1 != 1 ? (Integer.toHexString(PWM_1).length() > 1 ? (Integer.toHexString(PWM_1).toUpperCase()) : "0" + Integer.toHexString(PWM_1).toUpperCase()) : "01") +
                (PWM_2 != 1 ? (Integer.toHexString(PWM_2).length() > 1 ? (Integer.toHexString(PWM_2).toUpperCase()) : "0" + Integer.toHexString(PWM_2).toUpperCase()) : "01") +
                (PWM_3 != 1 ? (Integer.toHexString(PWM_3).length() > 1 ? (Integer.toHexString(PWM_3).toUpperCase()) : "0" + Integer.toHexString(PWM_3).toUpperCase()) : "01") +
                (PWM_4 != 1 ? (Integer.toHexString(PWM_4).length() > 1 ? (Integer.toHexString(PWM_4).toUpperCase()) : "0" + Integer.toHexString(PWM_4).toUpperCase()) : "01");
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Socket_Close();
        }
    }

    /*****************************************************************************************************
     *** Smart Plug - device P, Q, R, S
     ****************************************************************************************************/

    //****************************************************
    //** plug device HID scan
    //****************************************************
    public boolean Plug_Scan(String ID) {
        boolean tr = true;
        // ID is appended unpadded, so the callers must pass the two-character form such as "05".
        String Message = CMD_PLUG_SCAN + ID + "000000000";

        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            // Stores the plug's scan result in dev_Info, the same table that Device_Scan fills.
            if (Message.substring(1, 2).equals(RESP_OK))
                dev_Info[Integer.parseInt(ID, 16)].sts = true;
            else {
                dev_Info[Integer.parseInt(ID, 16)].sts = false;
                tr = false;
            }
        } else {
            Socket_Close();
            tr = false;
        }
        return tr;
    }

    //****************************************************
    //** plug device switch set
    //****************************************************
    public boolean Plug_Switch_Set(String ID, String sts) {
        boolean sts_1 = true;
        // sts is inserted right after ID, followed by eight zeros.
        String Message = CMD_PLUG_SWITCH + ID + sts + "00000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            if (!Message.substring(1, 2).equals(RESP_OK))
                sts_1 = false;
        } else {
            Socket_Close();
            sts_1 = false;
        }
        return sts_1;
    }

    //****************************************************
    //** plug device switch get
    //****************************************************
    public boolean Plug_Switch_get(String ID) {
        boolean sts = false;
        // Sub-command "3" after the ID makes this a read of the switch state rather than a set.
        String Message = CMD_PLUG_SWITCH + ID + "300000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            if (Message.length() > 6) {
                // On state is a '1' at index 3 of the reply; anything else stores false. Only
                // replies longer than 6 characters are parsed.
                plug_Info[Integer.parseInt(ID, 16)].sts = Message.substring(3, 4).equals("1");
                sts = true;
            }
        } else {
            Socket_Close();
            return false;
        }
        return sts;
    }

    /**
     * Reads one meter quantity, chosen by dataType, from the plug and stores it, rounded to two
     * decimals, in that plug's Plug_Info. Returns true when a checksum-valid reply longer than 6
     * bytes arrived, including for dataType values that the switch does not handle.
     */
    public boolean Plug_Meter_Read(String ID, int dataType) {
        boolean sts = false;
        // dataType is appended as a decimal number, so DATA_VOLTAGE and ID "05" produce
        // "R05100000000".
        String Message = CMD_PLUG_READ + ID + dataType + "00000000";
        ArrayList<Integer> Data;
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Data = Protocol_Receive_Byte();
            Socket_Close();
            if (Data.size() > 6) {
                switch (dataType) {
                    case DATA_VOLTAGE:
                        // Six reply bytes from index 3 are scaled by 2^22: bytes 0,0,64,0,0,0 give
                        // 64 × 65536 / 4194304 = 1.0. Rounding is Math.round(x × 100) / 100.0, so
                        // 229.456 becomes 229.46.
                        plug_Info[Integer.parseInt(ID, 16)].vRMS = (int) Math.round(meterConvert(Data.subList(3, 9), 22) * 100) / 100.0;
                        toLog("Voltage: " + plug_Info[Integer.parseInt(ID, 16)].vRMS);
                        break;

                    case DATA_CURRENT:
                        plug_Info[Integer.parseInt(ID, 16)].iRMS = (int) Math.round(meterConvert(Data.subList(3, 9), 24) * 100) / 100.0;
                        toLog("Current: " + plug_Info[Integer.parseInt(ID, 16)].iRMS);
                        break;

                    case DATA_POWER:
                        plug_Info[Integer.parseInt(ID, 16)].Power = (int) Math.round(meterConvert(Data.subList(3, 9), 24) * 100) / 100.0;
                        toLog("Power: " + plug_Info[Integer.parseInt(ID, 16)].Power);
                        break;

                    case DATA_SUMPOWER:
                        // Scale 0 leaves the raw count, which is then multiplied by 0.3125 before
                        // rounding: a count of 1000 gives 312.5.
                        plug_Info[Integer.parseInt(ID, 16)].sumPower = (int) Math.round(meterConvert(Data.subList(3, 9), 0) * 0.3125 * 100) / 100.0;
                        toLog("Sum Power: " + plug_Info[Integer.parseInt(ID, 16)].sumPower);
                        break;

                    case DATA_FREQ:
                        // Integer division of the single byte at index 3, so 100 gives 50 and 101
                        // also gives 50.
                        plug_Info[Integer.parseInt(ID, 16)].freq = Data.get(3) / 2;
                        toLog("Frequency: " + plug_Info[Integer.parseInt(ID, 16)].freq);
                        break;
                }
                sts = true;
            }
        } else {
            Socket_Close();
            return false;
        }
        return sts;
    }

    //**************************************************
    //** Plug Meter Reset
    //**************************************************
    public boolean Plug_Meter_Reset(String ID) {
        boolean sts = true;
        // Reuses the read command letter with sub-command "5" and checks only the status character
        // of the reply.
        String Message = CMD_PLUG_READ + ID + "500000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            if (!Message.substring(1, 2).equals(RESP_OK))
                sts = false;
        } else {
            Socket_Close();
            sts = false;
        }
        return sts;
    }

    //**************************************************
    //** Plug timer Enable/Disable
    //**************************************************
    public boolean Plug_Timer_Enable(String ID, boolean en) {
        boolean sts = false;
        // "1" enables the timer and "2" disables it; the method starts from false and turns true
        // only on RESP_OK.
        String Message = CMD_PLUG_TIMER + ID + (en ? "1" : "2") + "00000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            if (Message.substring(1, 2).equals(RESP_OK))
                sts = true;
        } else {
            Socket_Close();
        }
        return sts;
    }

    //**************************************************
    //** Plug set Time
    //**************************************************
    public boolean Plug_SetTime(String ID, int hour, int min) {
        boolean sts = true;
        // hour and min are sent as raw character codes, not as text: hour 13 becomes the single
        // character with code 13. Values from 0 to 127 encode as one byte each under Android's
        // UTF-8 default.
        String Message = CMD_PLUG_TIMER + ID + "0" + (char) hour + (char) min + "000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            if (!Message.substring(1, 2).equals(RESP_OK))
                sts = false;
        } else {
            Socket_Close();
            sts = false;
        }
        return sts;
    }

    //**************************************************
    //** Plug Timer Event Enable/Disable
    //**************************************************
    public boolean Plug_SetEvent_Enable(String ID, String eventID, boolean en) {
        boolean sts = true;
        // eventID selects the timer slot, and "1" or "2" enables or disables it, as in
        // Plug_Timer_Enable.
        String Message = CMD_PLUG_TIMER + ID + eventID + (en ? "1" : "2") + "0000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            if (!Message.substring(1, 2).equals(RESP_OK))
                sts = false;
        } else {
            Socket_Close();
            sts = false;
        }
        return sts;
    }

    //**************************************************
    //** Plug set Event Time
    //**************************************************
    public boolean Plug_SetEvent_Time(String ID, String eventID, int sHour, int sMin, int eHour, int eMin) {
        boolean sts = true;
        // Sub-command "3" sets the event's start and end times; the four values are raw character
        // codes, like those in Plug_SetTime.
        String Message = CMD_PLUG_TIMER + ID + eventID + "3" + (char) sHour +
                (char) sMin +
                (char) eHour +
                (char) eMin + "000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Message = Protocol_Receive();
            Socket_Close();
            if (!Message.substring(1, 2).equals(RESP_OK))
                sts = false;
        } else {
            Socket_Close();
            sts = false;
        }
        return sts;
    }

    //**************************************************
    //** Plug get Event Time
    //**************************************************
    public boolean Plug_GetEvent_Time(String ID, String eventID) {
        boolean sts = false;
        ArrayList<Integer> Data;
        // Sub-command "4" reads back one event; the reply is parsed as bytes, because the times
        // come back as raw values rather than hex text.
        String Message = CMD_PLUG_TIMER + ID + eventID + "40000000";
        if (Status_Socket_Connect)
            Socket_Close();

        if (Socket_Connect(IP, Port)) {
            Protocol_Send(Message);
            Data = Protocol_Receive_Byte();
            Socket_Close();
            if (Data.size() > 4) {
                // eventID is parsed as decimal and shifted to a zero-based slot, so "1" to "5"
                // fill indexes 0 to 4 of the five-slot arrays; the times come from reply bytes 4
                // to 7.
                plug_Info[Integer.parseInt(ID, 16)].sHour[Integer.parseInt(eventID) - 1] = Data.get(4);
                plug_Info[Integer.parseInt(ID, 16)].sMin[Integer.parseInt(eventID) - 1] = Data.get(5);
                plug_Info[Integer.parseInt(ID, 16)].eHour[Integer.parseInt(eventID) - 1] = Data.get(6);
                plug_Info[Integer.parseInt(ID, 16)].eMin[Integer.parseInt(eventID) - 1] = Data.get(7);
                // The event is enabled when byte 8 is the character '1' (0x31).
                plug_Info[Integer.parseInt(ID, 16)].enable[Integer.parseInt(eventID) - 1] = Data.get(8) == 0x31;
                sts = true;
            }
        } else {
            Socket_Close();
            sts = false;
        }
        return sts;
    }

    //********************************************************
    //** append checksum transmit = ':' + data + check sum + '?'
    //********************************************************
    private void Protocol_Send(String Message) {
        // Appends the checksum as two uppercase hex digits, padding one digit with "0". For
        // example, payload "005" sums 0x30 + 0x30 + 0x35 = 0x95, and 0x95 XOR 0xaa = 0x3F, so the
        // frame is ":0053F?".
        String cmd = STX + Message +
                (Integer.toHexString(CheckSum_Cal(Message)).length() > 1 ? Integer.toHexString(CheckSum_Cal(Message)).toUpperCase() : "0" + Integer.toHexString(CheckSum_Cal(Message)).toUpperCase()) +
                ETX;
        toLog("Send=> " + cmd);
        //send the data
        try {
            // Write failures are only printed, so the caller goes on to wait for a reply that has
            // not been requested.
            out.write(cmd.getBytes());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //***************************************************
    //** transmit reply data = ':' + reply data + '?'
    //** ':' bytes are skipped, reading stops at '?'
    //***************************************************
    private String Protocol_Receive() {
        int i;
        // A single read fills at most these 32 bytes, so the reply must arrive in one read to be
        // seen whole.
        byte[] Rx_Buffer = new byte[32];
        String reply_Str = "";
        // A loop count, not a time: it is only spent when the read ended without a reply.
        final long timeout_Spec = 20000000;
        long timeout_Count = 0;

        // The read runs on its own thread, and this thread waits for it to end (at the latest on
        // the socket's 2 s timeout) before it reads the buffer. A reply longer than 32 bytes is cut
        // off.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    in.read(Rx_Buffer);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
        reader.start();

        try {
            reader.join();
            // Then checks that the first received byte is ':' or the count runs out, and parses
            // whatever the buffer holds.
            while (Rx_Buffer[0] != 0x3a) {
                timeout_Count += 1;
                if (timeout_Count > timeout_Spec) {
                    break;
                }
            }
            toLog("Recieve timeout count(Spec." + timeout_Spec + ":): " + timeout_Count);

            // Bytes after the first '?' are ignored; without a '?', all 32 bytes, including the
            // unfilled zero bytes, are appended.
            for (i = 0; i < Rx_Buffer.length; i++) {
                if (Rx_Buffer[i] == 0x3f)
                    break;
                if (Rx_Buffer[i] != 0x3a)
                    reply_Str = reply_Str + (char) Rx_Buffer[i];
            }
            toLog("Receive=>" + reply_Str);

            // The last two characters must equal the checksum of the rest: for a reply "09A", '0'
            // gives 0x30, and 0x30 XOR 0xaa = 0x9A, so it passes. A reply under two characters
            // throws inside CheckSum_Check and is caught below.
            return CheckSum_Check(reply_Str) ? reply_Str : "NA";

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every failure path ends in "NA", which callers reject through its length or its second
        // character.
        return "NA";
    }

    /**
     * Same read as Protocol_Receive, but it keeps each byte as an unsigned int so that raw binary
     * values survive. On a checksum mismatch, or on any exception such as a reply under two bytes,
     * it returns an empty or partly filled list instead of "NA".
     */
    private ArrayList<Integer> Protocol_Receive_Byte() {
        byte[] Rx_Buffer = new byte[32];
        final long timeout_Spec = 20000000;
        long timeout_Count = 0;
        int i;
        ArrayList<Integer> revData = new ArrayList<>();

        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    in.read(Rx_Buffer);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
        reader.start();

        try {
            reader.join();
            while (Rx_Buffer[0] != 0x3a) {
                timeout_Count += 1;
                if (timeout_Count > timeout_Spec) {
                    break;
                }
            }
            toLog("Recieve timeout count(Spec." + timeout_Spec + ":): " + timeout_Count);
            for (i = 0; i < Rx_Buffer.length; i++) {
                if (Rx_Buffer[i] == 0x3f)
                    break;
                // Converts to 0 to 255, so a byte of 0xC8 is stored as 200 rather than -56.
                if (Rx_Buffer[i] != 0x3a)
                    revData.add(unsignedToBytes(Rx_Buffer[i]));
            }
            toLog("Receive=> " + revData.toString());
            // Sums every byte except the last two, which carry the checksum as two ASCII hex
            // digits.
            int chkSum_8bit = 0;
            for (i = 0; i < revData.size() - 2; i++)
                chkSum_8bit += revData.get(i);
            chkSum_8bit = chkSum_8bit ^ 0xaa;

            toLog("CheckSum: " + IntToString((chkSum_8bit & 0xf0) >> 4) + IntToString(chkSum_8bit & 0xf));
            toLog("Get Return: " + AsciiToString(revData.get(revData.size() - 2)) + AsciiToString(revData.get(revData.size() - 1)));

            // Compares the high and low nibbles of the sum's low byte with the two trailing
            // characters. Because AsciiToString maps only uppercase 'A' to 'F', lowercase checksum
            // digits never match.
            if (IntToString((chkSum_8bit & 0xf0) >> 4).equals(AsciiToString(revData.get(revData.size() - 2))) &&
                    IntToString(chkSum_8bit & 0xf).equals(AsciiToString(revData.get(revData.size() - 1)))
                    )
                toLog("OK");
            else
                revData.clear();
            // An empty list makes the callers' size checks fail, so their fields stay unchanged
            // and they return false.
            return revData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return revData;
    }

    //******************************************************
    //** calculate checksum if re-calculate is same will return true
    //** else will return false
    //******************************************************
    private boolean CheckSum_Check(String Message) {
        int i;
        int chk_sum = 0;
        byte[] buffer = Message.getBytes();
        // Sums every character but the last two as unsigned bytes, then XORs the sum with 0xaa.
        for (i = 0; i < Message.length() - 2; i++)
            chk_sum += unsignedToBytes(buffer[i]);
        chk_sum = chk_sum ^ 0xaa;
        // Compares only the last two uppercase hex digits of the result with the last two
        // characters of the message, so any sum above 0xFF is cut to its low byte.
        return Integer.toHexString(chk_sum).toUpperCase().substring(Integer.toHexString(chk_sum).length() - 2, Integer.toHexString(chk_sum).length()).
                equals(Message.substring(Message.length() - 2, Message.length()));
    }

    /**
     * Returns the XOR-0xaa checksum of the whole payload, masked to 0 to 255, so that it always
     * fits two hex digits in Protocol_Send.
     */
    private int CheckSum_Cal(String Message) {
        int i, chk_sum = 0;
        byte[] buffer = Message.getBytes();
        for (i = 0; i < Message.length(); i++)
            chk_sum += buffer[i];
        chk_sum = chk_sum ^ 0xaa;
        chk_sum = chk_sum & 0xff;
        return chk_sum;
    }

    /**
     * Reads the six list entries as a little-endian 48-bit number, data.get(0) lowest, and divides
     * it by 2^pow. The list must have at least six entries.
     */
    private double meterConvert(List<Integer> data, int pow) {
        toLog(data.toString());
        double D0 = data.get(0);
        double D1 = data.get(1);
        double D2 = data.get(2);
        double D3 = data.get(3);
        double D4 = data.get(4);
        double D5 = data.get(5);
        double rtn = (Math.pow(256, 5) * D5 + Math.pow(256, 4) * D4 + Math.pow(256, 3) * D3 + Math.pow(256, 2) * D2 + Math.pow(256, 1) * D1 + (D0)) / Math.pow(2, pow);
        return rtn;
    }

    /**
     * Masks the sign extension, so byte -1 becomes 255.
     */
    private static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    /**
     * Writes at verbose level under one tag, so all the send, receive and checksum traces can be
     * filtered together.
     */
    private void toLog(String logStr) {
        Log.v("Smart Plug", "Folus=> " + logStr);
    }

    /**
     * Maps 0 to 15 onto one uppercase hex digit, for example 12 gives "C"; any other value gives
     * "", which never equals a digit from AsciiToString.
     */
    private String IntToString(int data) {
        String rtn;
        switch (data) {
            case 0:
                rtn = "0";
                break;
            case 1:
                rtn = "1";
                break;
            case 2:
                rtn = "2";
                break;
            case 3:
                rtn = "3";
                break;
            case 4:
                rtn = "4";
                break;
            case 5:
                rtn = "5";
                break;
            case 6:
                rtn = "6";
                break;
            case 7:
                rtn = "7";
                break;
            case 8:
                rtn = "8";
                break;
            case 9:
                rtn = "9";
                break;
            case 10:
                rtn = "A";
                break;
            case 11:
                rtn = "B";
                break;
            case 12:
                rtn = "C";
                break;
            case 13:
                rtn = "D";
                break;
            case 14:
                rtn = "E";
                break;
            case 15:
                rtn = "F";
                break;
            default:
                rtn = "";
                break;
        }
        return rtn;
    }

    /**
     * Maps the ASCII codes of '0' to '9' and 'A' to 'F' onto the character itself, for example
     * 0x41 gives "A"; any other code gives "".
     */
    private String AsciiToString(int data) {
        String rtn;
        switch (data) {
            case 0x30:
                rtn = "0";
                break;
            case 0x31:
                rtn = "1";
                break;
            case 0x32:
                rtn = "2";
                break;
            case 0x33:
                rtn = "3";
                break;
            case 0x34:
                rtn = "4";
                break;
            case 0x35:
                rtn = "5";
                break;
            case 0x36:
                rtn = "6";
                break;
            case 0x37:
                rtn = "7";
                break;
            case 0x38:
                rtn = "8";
                break;
            case 0x39:
                rtn = "9";
                break;
            case 0x41:
                rtn = "A";
                break;
            case 0x42:
                rtn = "B";
                break;
            case 0x43:
                rtn = "C";
                break;
            case 0x44:
                rtn = "D";
                break;
            case 0x45:
                rtn = "E";
                break;
            case 0x46:
                rtn = "F";
                break;
            default:
                rtn = "";
                break;
        }
        return rtn;
    }

    //********************************************************
    //** device data structure
    //********************************************************
    public class Device_Info {
        /**
         * sts is set by Device_Scan and Plug_Scan, and the remaining fields are set only by
         * Device_Read.
         */
        boolean sts;
        String GID;
        int PWM_1;
        int PWM_2;
        int PWM_3;
        int PWM_4;
        int PWM_Low_Spec;
        String device_Type;
        String firmware_Version;
    }

    /**
     * Filled by the plug methods: sts by Plug_Switch_get, the meter values by Plug_Meter_Read.
     */
    public class Plug_Info {
        boolean sts;
        double vRMS;
        double iRMS;
        double freq;
        double Power;
        double sumPower;
        double PF;

        /**
         * Five slots per plug, allocated in the constructor; Plug_GetEvent_Time fills index
         * eventID minus 1.
         */
        boolean[] enable;
        int[] sHour;
        int[] sMin;
        int[] eHour;
        int[] eMin;
    }
}
