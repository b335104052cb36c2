// Stand-in for the display's SICP service (TCP, loopback). It decodes the SICP framing (size,
// control, group, opcode, data, XOR checksum), keeps the display's state (power, input, timers,
// orientation, USB lock), answers a Get with a report and a Set with ACK, a bad checksum with NACK
// and an unknown opcode with NAV, and prints one line for each command it executes.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SicpDisplay {
    static final byte ACK = 0x06, NACK = 0x15, NAV = 0x18;

    public byte power = 0x02;
    public byte inputSource = 0x10;
    public byte[] videoParameters = {50, 50, 50, 10, 50, 50, 1};
    /**
     * Fixed identity values are reported whatever the machine, whereas a display reports its own
     * model, serial, firmware and build date.
     */
    public String model = "10BDL4151T", serial = "SN0123456789", firmware = "FB10.07.010", buildDate = "2024-10-25";
    public String sicpVersion = "V2.03", platformLabel = "Android", platformVersion = "10";
    /** Auto rotate, OSD rotation (0x01 portrait), image rotation "all", display window 1. */
    public byte[] orientation = {0, 0, 0, 0};
    public boolean usbLocked;
    /** Seven pages of enable, on hour, on minute, off hour, off minute, input, flags. */
    public final byte[][] timerPages = new byte[8][];

    private final ServerSocket server;

    public SicpDisplay(int port) throws IOException {
        for (int page = 1; page <= 7; page++)
            timerPages[page] = new byte[]{0, 0x18, 0x3c, 0x18, 0x3c, 0, 0};
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.setReuseAddress(true);
    }

    public SicpDisplay start() {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    int size = in.readUnsignedByte();
                    byte[] message = new byte[size];
                    message[0] = (byte) size;
                    in.readFully(message, 1, size - 1);
                    OutputStream out = socket.getOutputStream();
                    out.write(answer(message));
                    out.flush();
                } catch (IOException e) {
                    // a closed server or a client that went away
                }
            }
        }, "sicp-display");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    synchronized byte[] answer(byte[] message) {
        byte checksum = 0;
        for (int i = 0; i < message.length - 1; i++)
            checksum ^= message[i];
        if (message.length < 4 || checksum != message[message.length - 1])
            return control(NACK, "bad checksum");
        if (message.length == 4)
            return control(NAV, "no opcode");
        int opcode = message[3] & 0xff;
        byte[] data = Arrays.copyOfRange(message, 4, message.length - 1);
        byte parameter = data.length > 0 ? data[0] : 0;
        switch (opcode) {
            case 0x18:
                // Only the stored byte changes and nothing is switched, whereas a display changes
                // its power state.
                power = parameter;
                return control(ACK, "set power state " + (power == 0x01 ? "off" : "on"));
            case 0x19:
                return report(opcode, new byte[]{power}, "get power state");
            case 0x15:
                return text(opcode, serial, "get serial code");
            case 0xA1:
                return text(opcode, parameter == 0 ? model : parameter == 1 ? firmware : buildDate, "get model/firmware/build date " + parameter);
            case 0xA2:
                return text(opcode, parameter == 0 ? sicpVersion : parameter == 1 ? platformLabel : platformVersion, "get SICP version/platform " + parameter);
            case 0x33:
                return report(opcode, videoParameters, "get video parameters");
            case 0xAD:
                return report(opcode, new byte[]{inputSource}, "get current input source");
            case 0x5B:
                if (parameter < 1 || parameter > 7)
                    return control(NAV, "get on/off timer of page " + parameter);
                return report(opcode, timerPages[parameter], "get on/off timer page " + parameter);
            case 0x5A:
                int page = (parameter >> 4) & 0x0f;
                if (page < 1 || page > 7 || data.length < 7)
                    return control(NAV, "set on/off timer of page " + page);
                timerPages[page] = new byte[]{(byte) (parameter & 0x0f), data[1], data[2], data[3], data[4], data[5], data[6]};
                return control(ACK, "set on/off timer page " + page + " " + Arrays.toString(timerPages[page]));
            case 0x16:
                return report(opcode, orientation, "get display orientation");
            case 0x17:
                if (data.length < 4)
                    return control(NAV, "set display orientation without its four bytes");
                // The bytes are only stored and nothing is rotated, whereas a display turns its
                // screen or menus to match.
                orientation = Arrays.copyOf(data, 4);
                return control(ACK, "set display orientation " + Arrays.toString(orientation));
            case 0xF1:
                // The flag is only stored and no storage is locked, whereas a display blocks its
                // external storage.
                usbLocked = parameter == 0x01;
                return control(ACK, "set external storage lock " + (usbLocked ? "locked" : "unlocked"));
            default:
                return control(NAV, String.format("unknown opcode 0x%02X", opcode));
        }
    }

    private static byte[] text(int opcode, String value, String what) {
        System.out.println("[display] " + what + " -> " + value);
        return frame(opcode, value.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] control(byte code, String what) {
        System.out.println("[display] " + what + " -> " + (code == ACK ? "ACK" : code == NACK ? "NACK" : "NAV"));
        return frame(0x00, new byte[]{code});
    }

    private static byte[] report(int opcode, byte[] data, String what) {
        System.out.println("[display] " + what + " -> " + Arrays.toString(data));
        return frame(opcode, data);
    }

    private static byte[] frame(int first, byte[] data) {
        byte[] reply = new byte[data.length + 5];
        reply[0] = (byte) reply.length;
        reply[1] = 0x01;
        reply[2] = 0x00;
        reply[3] = (byte) first;
        System.arraycopy(data, 0, reply, 4, data.length);
        for (int i = 0; i < reply.length - 1; i++)
            reply[reply.length - 1] ^= reply[i];
        return reply;
    }

    public static void main(String[] args) throws Exception {
        new SicpDisplay(args.length > 0 ? Integer.parseInt(args[0]) : 5000).start();
        System.out.println("[display] SICP stand-in listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "5000"));
        Thread.currentThread().join();
    }
}
