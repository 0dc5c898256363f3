import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the device that TcpIp talks to (a PLC behind a CA4 or CA5 adapter, or a
 * DataServer), which is not on these machines. It is not the device: it answers the link's
 * requests as the given mode's device would, from 64 KiB of its own memory, zero at start.
 *
 * Start: java stubs/Device.java PORT MODE [PASSWORD]
 * MODE is ca4, ca5, ca5ds or ds (any other gives an unexpected reply to the net-bits request).
 * It serves one connection at a time on localhost and prints each request. Each line
 * "ADDRESS VALUE" (hex, decimal) on standard input stores that REAL at ADDRESS.
 */
public class Device extends Thread {

    final ServerSocket server;
    final String mode;
    final String password;
    final byte[] memory = new byte[65536];
    final List<String> requests = new CopyOnWriteArrayList<String>();
    volatile Socket client;

    public Device(int port, String mode, String password) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.mode = mode;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        Device device = new Device(Integer.parseInt(args[0]), args[1], (args.length > 2) ? args[2] : "");
        device.start();
        System.out.println("Device " + args[1] + " on port " + device.server.getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+");
            try {
                device.store(Integer.parseInt(parts[0], 16), Float.parseFloat(parts[1]));
            } catch (RuntimeException e) {
                System.out.println("Device: ADDRESS VALUE expected (" + e + ")");
            }
        }
    }

    void store(int address, float value) {
        ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN).putFloat(address, value);
    }

    void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException | RuntimeException e) {
                System.out.println("Device: " + e);
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b != '\r') {
                line.append((char) b);
                continue;
            }
            String request = shift(line.toString(), -1);
            line.setLength(0);
            System.out.println("Device: " + request);
            requests.add(request);
            int hash = request.indexOf('#');
            String reply = "\u0015";
            if ((hash >= 0) && request.substring(hash + 1).equals(checksum(request.substring(0, hash)))) {
                String body = answer(request.substring(0, hash));
                reply = shift(body + "#" + checksum(body), 1);
            }
            out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    private String answer(String body) {
        if (body.equals("N")) {
            switch (mode) {
                case "ca4":
                case "ca5ds":
                    return "*18016400";
                case "ca5":
                    return "!1866";
                case "ds":
                    return "!18016400";
                default:
                    return "*";
            }
        }
        if (body.equals("M400000")) {
            return mode.equals("ca5ds") ? "@1F*40000001" : "@1F!40000000";
        }
        if (body.equals("I")) {
            // 45 bytes: 0, then the count (45; a DataServer gives 2 less), then zeros.
            return "*01" + "00" + (mode.equals("ds") ? "2B" : "2D") + "00".repeat(43);
        }
        if (body.equals("Ladmindat")) {
            return "*";
        }
        if (body.startsWith("R") && (body.length() == 7)) {
            int address = Integer.parseInt(body.substring(1, 5), 16);
            int length = Integer.parseInt(body.substring(5, 7), 16);
            StringBuilder reply = new StringBuilder("*");
            for (byte value : Arrays.copyOfRange(memory, address, address + length)) {
                reply.append(String.format("%02X", value));
            }
            return reply.toString();
        }
        return "!";
    }

    private static String checksum(String body) {
        return String.format("%02X", body.chars().sum() % 256);
    }

    /** The link's cipher: printable chars shift by the password, from position 0 of the line. */
    private String shift(String text, int direction) {
        if (password.isEmpty()) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            if ((c >= 0x20) && (c <= 0x7E)) {
                c = 0x20 + Math.floorMod(c - 0x20 + direction * password.charAt(i % password.length()), 95);
            }
            result.append((char) c);
        }
        return result.toString();
    }
}
