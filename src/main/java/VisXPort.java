/*
 * Builds the display from a visualization file and ties it to the link. The constructor reads
 * settings and element lines, adds each known element's panel to this panel, registers one read
 * per element in the queue, and only then creates the TcpIp from the ip and port it read. main
 * shows the window and starts the queue before the TcpIp thread; the queue reads the volatile tcp
 * field on every pass, so RestartTCP can swap the connection while it runs.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The program: shows the elements of a visualization file in a window and keeps them updated
 * from the device. Usage: java VisXPort FILE
 */
public class VisXPort extends JPanel {

    URL baseUrl;
    InetAddress ip = InetAddress.getLoopbackAddress();
    int port;
    int showipmode = 0;
    Queue queue = new Queue(this);
    volatile TcpIp tcp;
    JLabel DisconnectedInfo = new JLabel("DISCONNECTED");

    /**
     * Reads the visualization file: one item a line, '#' starts a comment.
     */
    public VisXPort(String soubor) throws IOException {
        // With no layout manager, children keep the bounds they are given, so panels sit at the
        // file's x and y and the label needs an explicit size.
        super(null);
        baseUrl = new File(soubor).toURI().toURL();
        DisconnectedInfo.setForeground(Color.RED);
        DisconnectedInfo.setSize(DisconnectedInfo.getPreferredSize());
        add(DisconnectedInfo);
        try (BufferedReader reader = new BufferedReader(new FileReader(soubor))) {
            String radek;
            while ((radek = reader.readLine()) != null) {
                // Everything from the first '#' is dropped, so a '#' inside a picture path would
                // cut that path too.
                if (radek.indexOf('#') > -1) {
                    radek = radek.substring(0, radek.indexOf('#'));
                }
                // A blank or comment-only line trims to "", which split returns as one empty word,
                // so it is skipped.
                String[] slova = radek.trim().split("\\s+");
                if (slova[0].isEmpty()) {
                    continue;
                }
                switch (slova[0]) {
                    case "ip":
                        ip = InetAddress.getByName(slova[1]);
                        break;
                    case "port":
                        port = Integer.parseInt(slova[1]);
                        break;
                    case "password":
                        // Static in Crypto, so it applies to every frame in this JVM; empty leaves
                        // frames unciphered.
                        Crypto.password = slova[1];
                        break;
                    case "refresh":
                        queue.REFRESH = Integer.parseInt(slova[1]);
                        break;
                    case "showipmode":
                        showipmode = Integer.parseInt(slova[1]);
                        break;
                    default:
                        AddElement(slova);
                }
            }
        }
        // Built after the whole file is read, so ip and port lines may stand anywhere in it; the
        // caller starts it.
        tcp = new TcpIp(ip, port, this);
    }

    /**
     * An element line: name, x, y, the hex address of its REAL, then value=picture pairs and
     * *=picture for the default.
     */
    private void AddElement(String[] slova) {
        // An unknown name is reported and skipped without a read, and loading goes on.
        MyBase prvek = MyNState.getNewObjectByName(slova[0], this);
        if (prvek == null) {
            PrintERROR("Chyba pri cteni souboru, neznamy prvek: " + slova[0]);
            return;
        }
        prvek.dataPlacement.x = Integer.parseInt(slova[1]);
        prvek.dataPlacement.y = Integer.parseInt(slova[2]);
        // Word 3 is the address; later words split at their first '=', and each must contain one,
        // since index -1 makes substring throw.
        for (int i = 4; i < slova.length; i++) {
            int rovnase = slova[i].indexOf('=');
            prvek.dataStringValueArray.add(slova[i].substring(0, rovnase), slova[i].substring(rovnase + 1));
        }
        add(prvek.panel);
        prvek.AddComponentsToPanel(prvek.panel);
        prvek.initUpdate();
        // Hex, so 0010 reads 16; reads keep the file's order of known elements.
        queue.reads.add(new ElementEPNP(Integer.parseInt(slova[3], 16), prvek));
        Print("Nacten prvek " + prvek.getNameWithID());
    }

    URL getAbsUrl(String cesta) {
        try {
            // A relative path resolves against the file's URL, so off.png beside example/demo.vis
            // becomes example/off.png.
            return new URL(baseUrl, cesta);
        } catch (MalformedURLException e) {
            PrintERROR("Chyba v ceste k obrazku " + cesta + ": " + e.getMessage());
            return null;
        }
    }

    void Print(String msg) {
        System.out.println(msg);
    }

    void PrintTM(String msg) {
        Print(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + msg);
    }

    static void PrintERROR(String msg) {
        System.err.println(msg);
    }

    void ShowDISCONNECTED(boolean disconnected) {
        DisconnectedInfo.setVisible(disconnected);
    }

    /**
     * Ends the current TcpIp and starts a new one on the same address.
     */
    synchronized void RestartTCP() {
        // Cleared before disconnecting so the old thread leaves its loop.
        tcp.mainloop = false;
        tcp.disconnect();
        tcp = new TcpIp(ip, port, this);
        tcp.start();
    }

    public static void main(String[] args) throws IOException {
        VisXPort visXPort = new VisXPort(args[0]);
        JFrame frame = new JFrame("VisXPort " + args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(visXPort);
        frame.setSize(640, 480);
        frame.setVisible(true);
        visXPort.queue.start();
        visXPort.tcp.start();
    }
}
