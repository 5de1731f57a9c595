/*
 * Stand-in for the WiFi box, a device that no one can have here: it listens on TCP, takes one
 * framed command per connection, acts on the simulated lights and plugs it holds and answers in
 * the same framing, the way the app's Protocol expects.
 *
 *   java stubs/wifibox/WifiBox.java [port] [HID:type[:GID] ...]
 *
 * HID is two hex digits, as on the wire; type 6 is a plug. The tests start it in-process.
 */
package wifibox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WifiBox implements AutoCloseable {
    /** One simulated device. Levels stay while it is off; it reads back 0 then. */
    public static class Device {
        public final String type;
        public String gid = "1";
        public boolean on;
        public final int[] pwm = {0x80, 0x80, 0x80, 0x80};
        public String firmware = "1";
        public boolean rf;
        public String rfid = "00000000";
        // A plug's meter: energy in watt-seconds, counted while it is on.
        public double volts = 220, amperes = 0.5, hertz = 60;
        double energy;
        long onSince;
        // A plug's timer: its clock and five events.
        public boolean timer;
        public int hour, minute;
        public final boolean[] eventOn = new boolean[5];
        public final int[][] eventTime = new int[5][4];

        Device(String type) {
            this.type = type;
        }

        public double watts() {
            return on ? volts * amperes : 0;
        }

        public double energy() {
            return energy + (on ? watts() * (System.currentTimeMillis() - onSince) / 1000.0 : 0);
        }

        void switchTo(boolean state) {
            energy = energy();
            onSince = System.currentTimeMillis();
            on = state;
        }
    }

    public final Map<Integer, Device> devices = Collections.synchronizedMap(new TreeMap<Integer, Device>());
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket server;

    /** Serves on port at address bind (every address when null) with devices "HID:type[:GID]". */
    public WifiBox(InetAddress bind, int port, String... specs) throws IOException {
        for (String spec : specs) {
            String[] part = spec.split(":");
            Device device = new Device(part[1]);
            if (part.length > 2) {
                device.gid = part[2];
            }
            devices.put(Integer.parseInt(part[0], 16), device);
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, port));
        Thread accept = new Thread(this::serve, "wifibox");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        String[] specs = new String[Math.max(0, args.length - 1)];
        System.arraycopy(args, Math.min(1, args.length), specs, 0, specs.length);
        new WifiBox(null, port, specs);
        System.out.println("WiFi box stand-in on port " + port + " with " + String.join(" ", specs));
        Thread.currentThread().join();
    }

    /** The bodies of the commands taken so far, checksum left off, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    public Device device(int hid) {
        return devices.get(hid);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread connection = new Thread(() -> handle(socket), "wifibox-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(5000);
            String body = readFrame(s.getInputStream());
            if (body == null || body.length() < 3) {
                return;
            }
            String sum = body.substring(body.length() - 2);
            body = body.substring(0, body.length() - 2);
            if (!sum.equals(checksum(body))) {
                return;
            }
            received.add(body);
            System.out.println("WiFi box got " + body);
            String reply = answer(body);
            if (reply != null) {
                // One write, so the reply arrives as one read on the other side.
                s.getOutputStream().write((":" + reply + checksum(reply) + "?").getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
            }
        } catch (IOException e) {
            // the phone went away
        }
    }

    /** Reads ':' body '?' and returns the body, or null when the connection ends first. */
    private static String readFrame(InputStream in) throws IOException {
        int b;
        while ((b = in.read()) != ':') {
            if (b < 0) {
                return null;
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while ((b = in.read()) != '?') {
            if (b < 0) {
                return null;
            }
            body.write(b);
        }
        return body.toString(StandardCharsets.ISO_8859_1);
    }

    /** Two uppercase hex digits of the byte sum XOR 0xAA. */
    static String checksum(String body) {
        int sum = 0;
        for (byte b : body.getBytes(StandardCharsets.ISO_8859_1)) {
            sum += b & 0xff;
        }
        return String.format("%02X", (sum ^ 0xaa) & 0xff);
    }

    private static String hex2(int value) {
        return String.format("%02X", value);
    }

    private static int hex(String digits) {
        return Integer.parseInt(digits, 16);
    }

    private String answer(String body) {
        char command = body.charAt(0);
        if (command >= 'A' && command <= 'C') {
            group(command, body);
            return null;
        }
        String id = body.substring(1, 3);
        Device device = devices.get(hex(id));
        String status = device == null ? "1" : "0";
        switch (command) {
            case '0': // scan
            case 'P':
                return command + status + id.toUpperCase();
            case '1': // GID set
                if (device != null) {
                    device.gid = body.substring(3, 4).toUpperCase();
                }
                return command + status + id.toUpperCase();
            case '2': // switch
                if (device != null) {
                    device.switchTo(body.charAt(3) == '1');
                }
                return command + status + id.toUpperCase();
            case '3': // brightness
                if (device != null) {
                    for (int i = 0; i < 4; i++) {
                        device.pwm[i] = hex(body.substring(3 + 2 * i, 5 + 2 * i));
                    }
                }
                return command + status + id.toUpperCase();
            case '4': // RF
                if (device != null) {
                    device.rf = body.charAt(4) == '1';
                }
                return command + status + id.toUpperCase();
            case '5': { // HID change
                int newHid = hex(body.substring(3, 5));
                if (device == null || devices.containsKey(newHid)) {
                    return command + "1" + id.toUpperCase();
                }
                devices.put(newHid, devices.remove(hex(id)));
                return command + "0" + hex2(newHid);
            }
            case '6': // read
                if (device == null) {
                    return command + "1";
                }
                StringBuilder read = new StringBuilder().append(command).append(device.gid);
                for (int level : device.pwm) {
                    read.append(hex2(device.on ? level : 0));
                }
                return read.append("00").append(device.type).append(device.firmware).toString();
            case '7': { // RFID: body is '7' GID HID(2) action '0' RFID
                Device target = devices.get(hex(body.substring(2, 4)));
                if (target == null) {
                    return command + "1";
                }
                target.rfid = body.charAt(4) == '1' ? body.substring(6) : "00000000";
                return command + "0" + body.substring(6);
            }
            case 'Q': // plug switch; '3' asks for the state
                if (device != null && body.charAt(3) != '3') {
                    device.switchTo(body.charAt(3) == '1');
                }
                return device == null ? command + status : command + status + body.charAt(3) + (device.on ? "1" : "0") + id.toUpperCase() + "0";
            case 'R':
                return meter(device, body.charAt(3));
            case 'S':
                return timer(device, body);
            default:
                return command + "1";
        }
    }

    /** Group commands: every device of the GID, or every device for GID F; 'A' puts all in it. */
    private void group(char command, String body) {
        String gid = body.substring(1, 3);
        synchronized (devices) {
            for (Device device : devices.values()) {
                if (command == 'A') {
                    device.gid = body.substring(3, 4).toUpperCase();
                } else if (hex(gid) == 0xF || hex(gid) == hex(device.gid)) {
                    if (command == 'B') {
                        device.switchTo(body.charAt(3) == '1');
                    } else {
                        for (int i = 0; i < 4; i++) {
                            device.pwm[i] = hex(body.substring(3 + 2 * i, 5 + 2 * i));
                        }
                    }
                }
            }
        }
    }

    /** 'R' type 1 to 4 and 6: bytes 3 to 8 carry the raw value, lowest byte first; 5 resets. */
    private String meter(Device device, char type) {
        if (device == null) {
            return "R1" + type;
        }
        if (type == '5') {
            device.energy = 0;
            device.onSince = System.currentTimeMillis();
            return "R0" + type;
        }
        long raw;
        switch (type) {
            case '1': raw = Math.round(device.volts * (1 << 22)); break;
            case '2': raw = Math.round((device.on ? device.amperes : 0) * (1 << 24)); break;
            case '3': raw = Math.round(device.watts() * (1 << 24)); break;
            case '4': raw = Math.round(device.energy() / 0.3125); break;
            case '6': raw = Math.round(device.hertz * 2); break;
            default: return "R1" + type;
        }
        StringBuilder reply = new StringBuilder("R0").append(type);
        for (int i = 0; i < 6; i++) {
            int b = (int) (raw >> (8 * i)) & 0xff;
            // The frame cannot carry ':' or '?' bytes: such a byte goes out one lower.
            reply.append((char) (b == ':' || b == '?' ? b - 1 : b));
        }
        return reply.toString();
    }

    /**
     * 'S' ID then: '0' h m sets the clock; '1' or '2' then '0' enables or disables the timer;
     * an event 1 to 5 then '1' or '2' enables or disables it, '3' sh sm eh em sets its times and
     * '4' reads them back with its state.
     */
    private String timer(Device device, String body) {
        char first = body.charAt(3), second = body.charAt(4);
        if (device == null) {
            return "S1";
        }
        if (first == '0') {
            device.hour = body.charAt(4);
            device.minute = body.charAt(5);
            return "S0" + first;
        }
        if (second == '0') {
            device.timer = first == '1';
            return "S0" + first;
        }
        int event = first - '1';
        if (event < 0 || event > 4) {
            return "S1" + first;
        }
        switch (second) {
            case '1':
            case '2':
                device.eventOn[event] = second == '1';
                return "S0" + second + first;
            case '3':
                for (int i = 0; i < 4; i++) {
                    device.eventTime[event][i] = body.charAt(5 + i);
                }
                return "S0" + second + first;
            case '4':
                StringBuilder reply = new StringBuilder("S0").append(second).append(first);
                for (int value : device.eventTime[event]) {
                    reply.append((char) value);
                }
                return reply.append(device.eventOn[event] ? '1' : '0').toString();
            default:
                return "S1" + second;
        }
    }
}
