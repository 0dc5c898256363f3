import java.util.ArrayList;

/**
 * Sends the requests of the link, one frame at a time: the detection steps that TcpIp asks for
 * (St* at 1) and the reads of each refresh cycle. The replies come back through TcpIp.
 */
public class Queue extends Thread {

    VisXPort visXPort;
    int REFRESH = 1000;
    volatile long lastRequestHI = 0;
    volatile long lasttimeEpnpWrite = 0;
    volatile int frameInProgress = 0;
    ArrayList<ElementEPNP> reads = new ArrayList<ElementEPNP>();
    volatile FrameCycle m = new FrameCycle(this, new ArrayList<ElementEPNP>());

    public Queue(VisXPort visxport) {
        visXPort = visxport;
    }

    static String Checksum(String body) {
        return String.format("%02X", body.chars().sum() % 256);
    }

    /**
     * frameInProgress and its time are set before the frame goes out, as the reply may come back
     * before send returns.
     */
    void SendFrame(TcpIp tcp, String body) {
        frameInProgress = 1;
        lasttimeEpnpWrite = System.currentTimeMillis();
        if (tcp.send(body + "#" + Checksum(body))) {
            tcp.commit();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            TcpIp tcp = visXPort.tcp;
            if (!tcp.IsConnected) {
                continue;
            }
            long now = System.currentTimeMillis();
            boolean due = (now - lastRequestHI) >= REFRESH;
            if (tcp.IsNewSocket) {
                // A new socket voids the frame and the cycle of the old one.
                tcp.IsNewSocket = false;
                frameInProgress = 0;
                m = new FrameCycle(this, new ArrayList<ElementEPNP>());
            } else if (frameInProgress != 0) {
                if ((now - lasttimeEpnpWrite) > 3000) {
                    VisXPort.PrintERROR("Chyba - odpoved neprisla do 3 s, ramec zahozen");
                    frameInProgress = 0;
                }
            } else if (due && (tcp.StReadNetBits == 1)) {
                // A step becomes 2 before its request goes out, so that TcpIp knows its reply.
                tcp.StReadNetBits = 2;
                SendFrame(tcp, "N");
            } else if (due && (tcp.StReadRamByte == 1)) {
                tcp.StReadRamByte = 2;
                SendFrame(tcp, "M400000");
            } else if (due && (tcp.StGetServerInfo == 1)) {
                tcp.StGetServerInfo = 2;
                SendFrame(tcp, "I");
            } else if (due && (tcp.StLogIn == 1)) {
                tcp.StLogIn = 2;
                SendFrame(tcp, "Ladmindat");
            } else if (!m.reads.isEmpty()) {
                SendFrame(tcp, m.reads.get(0).getRequest());
            } else if (due) {
                lastRequestHI = now;
                m = new FrameCycle(this, reads);
            }
        }
    }

    /**
     * 1 when the chars after '#' are the checksum of those before it, else 0.
     */
    int validateIncomingData(String line) {
        int hash = line.indexOf('#');
        if ((hash < 0) || !line.substring(hash + 1).equals(Checksum(line.substring(0, hash)))) {
            return 0;
        }
        return 1;
    }

    /**
     * Puts the address (4 hex digits) of the read in progress in front of its reply.
     */
    String fillInAddressation(String body) {
        return String.format("%04X", m.reads.get(0).address) + body;
    }

    /**
     * A '*' reply goes to the elements read from its address, a '!' reply is an error.
     */
    void evaluateIncomingData(String text) {
        int address = Integer.parseInt(text.substring(0, 4), 16);
        String odpoved = text.substring(4);
        if (odpoved.startsWith("*")) {
            DataMem dataMem = new DataMem(ElementEPNP.hexStringToByteArray(odpoved.substring(1)));
            for (ElementEPNP cteni : reads) {
                if (cteni.address == address) {
                    cteni.element.fillDataREAD(0, dataMem);
                }
            }
        } else if (odpoved.startsWith("!")) {
            VisXPort.PrintERROR("Chyba pri cteni adresy " + text.substring(0, 4) + ": " + odpoved);
        }
    }
}
