/*
 * Runs a thread that keeps one TCP connection to a device open, reconnects after any failure, and
 * turns each received line into data for the VisXPort queue. While disconnected, run() opens a new
 * socket with a 10 s connect timeout, builds the buffered reader and the output stream, and arms
 * the handshake by setting StReadNetBits to 1. While connected, it reads lines, decodes them with
 * Crypto, and either resolves the pending handshake step or passes the reply to the queue. send
 * and commit code outgoing text with Crypto and write it from other threads. They share the socket
 * fields with run() and disconnect, and send refuses to write until IsConnected is true.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class TcpIp extends Thread {

    /**
     * Counter shared by all instances, so each connection gets its own log prefix: the first is
     * S0, the next S1.
     */
    private static int intPosledniVlakno = 0;
    String mojeVlakno;
    protected Socket mySocket = null;
    protected DataOutputStream myDataOutputStream = null;
    protected BufferedReader myBufferedReader = null;
    /**
     * Set by run() once the socket and both streams exist; send() refuses to write while it is
     * false.
     */
    boolean IsConnected = false;
    boolean IsNewSocket = false;
    /**
     * Handshake step flags, reset on each connection with only StReadNetBits set to 1. In run() a
     * step is resolved when its flag is 2: the flag is cleared to 0, and the reply decides whether
     * the same flag goes back to 1 for a retry or the next step's flag is set to 1.
     */
    int StReadNetBits = 0;
    int StReadRamByte = 0;
    int StGetServerInfo = 0;
    int StLogIn = 0;
    boolean mainloop = true;
    InetAddress Ip;
    int Port;
    VisXPort myVisXPort;
    /**
     * True while the last decoded reply began with NAK (0x15), false after any other reply.
     */
    boolean errorSUM;

    public TcpIp(InetAddress ipa, int port, VisXPort xport) {
        Ip = ipa;
        Port = port;
        mySocket = null;
        myVisXPort = xport;
        errorSUM = false;
        IsConnected = false;
        mojeVlakno = "S" + Integer.toString(intPosledniVlakno++);
    }

    private void PrintTM(String msg) {
        myVisXPort.PrintTM(mojeVlakno + ": " + msg);
    }

    private void Print(String msg) {
        myVisXPort.Print(mojeVlakno + ": " + msg);
    }

    /**
     * When close() throws, mySocket keeps the old socket and the error is only logged.
     */
    public synchronized void disconnect() {

        PrintTM("Disconnect - zavirani socketu:");
        if (mySocket == null) {
            return;
        }
        try {
            mySocket.close();
            mySocket = null;
        } catch (IOException e) {
            VisXPort.PrintERROR("chyba pri zavirani socketu:" + e.toString());
        }

    }

    public synchronized boolean send(byte data[]) {
        if (!IsConnected) {
            PrintTM(" Zarizeni neni pripojeno.");
            return false;
        }
        try {
            // Any write or flush failure asks VisXPort to restart the TCP connection and returns
            // false; nothing is retried here.
            myDataOutputStream.write(data, 0, data.length);
            myDataOutputStream.flush();
            return true;
        } catch (Exception ex) {
            VisXPort.PrintERROR("chyba pri odesilani dat(" + ex.toString() + ")");
            myVisXPort.RestartTCP();
            return false;
        }
    }

    /**
     * Each char is cut to its low 8 bits and coded with Crypto.CodeByte one by one, so a character
     * above 255 keeps only its low byte; the coded bytes go out through send(byte[]).
     */
    public synchronized boolean send(String given) {
        int length = given.length();
        byte coded[] = new byte[length];
        char[] chars = new char[length];
        given.getChars(0, length, chars, 0);
        for (int i = 0; i < length; i++) {
            coded[i] = Crypto.CodeByte((byte) chars[i]);
        }
        return send(coded);

    }

    /**
     * The carriage return ends the frame and is coded before the outgoing Crypto state is reset,
     * so the next frame starts from a fresh state.
     */
    public synchronized void commit() {
        send("\r");
        Crypto.CryptOutReset();
    }

    /**
     * Waits at most 1 ms for a character and puts it back; true when the stream has ended.
     */
    private boolean endOfStream() throws IOException {
        // Held here because disconnect() may set mySocket to null meanwhile.
        Socket socket = mySocket;
        // The mark lets reset() put a read character back, so the main loop still sees it.
        myBufferedReader.mark(1);
        socket.setSoTimeout(1);
        try {
            if (myBufferedReader.read() == -1) {
                return true;
            }
            myBufferedReader.reset();
        } catch (SocketTimeoutException ex) {
        } finally {
            // Restores the 4000 ms read timeout set when the streams were created, which bounds
            // readLine() in run().
            socket.setSoTimeout(4000);
        }
        return false;
    }

    @Override
    public void run() {

        Socket newSocket = null;
        int znak;
        long timeStart = 0;

        this.setPriority(Thread.MAX_PRIORITY);

        while (mainloop == true) {
            if (!IsConnected) {

                try {
                    // The address is logged only when showipmode is positive.
                    if (myVisXPort.showipmode > 0) {
                        PrintTM("Oteviram SOCKET"
                                + " IP:" + Ip.getHostAddress()
                                + " port:" + Port);
                    } else {
                        PrintTM("Oteviram SOCKET");
                    }
                    String ipAdress = Ip.getHostAddress();
                    timeStart = System.currentTimeMillis();
                    // The socket of the previous try or connection is closed before a new one
                    // replaces it.
                    disconnect();
                    // A fresh Socket is made for every attempt; connect() waits at most 10000 ms,
                    // and a timeout lands in the SocketTimeoutException branch.
                    newSocket = new Socket();
                    SocketAddress sa = new InetSocketAddress(ipAdress, Port);
                    newSocket.connect(sa, 10000);
                    PrintTM("SOCKET OTEVREN (ustanoveni spojeni trvalo:"
                            + (System.currentTimeMillis() - timeStart) + "[ms])");
                    // Only a completed connect reaches here. The handshake restarts with
                    // StReadNetBits, and lastRequestHI is set REFRESH − 1500 ms in the past.
                    IsConnected = true;
                    IsNewSocket = true;
                    StReadNetBits = 1;
                    StReadRamByte = 0;
                    StGetServerInfo = 0;
                    StLogIn = 0;
                    myVisXPort.queue.lastRequestHI = System.currentTimeMillis() - myVisXPort.queue.REFRESH + 1500;
                } catch (SocketTimeoutException e) {
                    IsConnected = false;
                    myVisXPort.PrintERROR("Chyba pri otevirani SOCKETu  (SocketTimeoutException)>> " + e.getMessage() + "<<");
                    // Each failed attempt waits 1 s before the outer loop tries again.
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                } catch (IOException e) {
                    IsConnected = false;
                    myVisXPort.PrintERROR("Chyba pri otevirani SOCKETu >> (IOException)" + e.getMessage() + "<<");
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                } catch (IllegalArgumentException e) {
                    IsConnected = false;
                    myVisXPort.PrintERROR("Chyba parametru pri praci se SOCKETEM (IllegalArgumentException)>> " + e.getMessage() + "<<");
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                } catch (SecurityException e) {
                    // IsConnected is already false here, so the next pass retries as in the other
                    // branches.
                    myVisXPort.PrintERROR("Chyba SECURITY pri otevirani SOCKETu (SecurityException):" + e.getMessage());
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                }
                // The 1000 ms subtracted is the sleep after the failure, leaving roughly the time
                // spent connecting.
                if (!IsConnected) {
                    PrintTM("SOCKET NEOTEVREN (ustanoveni spojeni prekrocilo:"
                            + (System.currentTimeMillis() - timeStart - 1000) + "[ms])");
                }
                // The socket is stored even when connect failed, so the next disconnect() closes
                // it before a new attempt.
                mySocket = newSocket;
                myVisXPort.ShowDISCONNECTED(!IsConnected);

                // A failure while building either stream drops IsConnected again, so the next pass
                // of the loop reconnects from the start.
                if (IsConnected) {
                    try {
                        myBufferedReader = new BufferedReader(new InputStreamReader(mySocket.getInputStream()));
                        mySocket.setSoTimeout(4000);
                    } catch (Exception ex) {
                        IsConnected = false;
                        myVisXPort.PrintERROR("chyba pri vytvareni vstupniho datoveho toku.");
                    }
                    try {
                        myDataOutputStream = new DataOutputStream(new BufferedOutputStream(mySocket.getOutputStream()));
                    } catch (Exception ex) {
                        IsConnected = false;
                        myVisXPort.PrintERROR("chyba pri vytvareni vystupniho datoveho toku.");
                    }
                }
            } else {
                // This branch stays inside the inner loop until an IOException, including the
                // EOFException thrown below, ends the connection.
                myVisXPort.DisconnectedInfo.setVisible(false);
                PrintTM("*********************OK - pripojeno k zarizeni*****************************");
                try {
                    while (mainloop) {
                        String received = "A";
                        // The reader is polled with ready() so the thread can notice mainloop and
                        // a closed stream instead of blocking on read().
                        if ( myBufferedReader.ready()) {

                            Print("test02");
                            znak = myBufferedReader.read();
                            System.out.println("test03");
                            if (znak == -1) {
                                continue;
                            }
                            // CR and LF left from the previous line are skipped, so a reply always
                            // starts at its first real character.
                            if (znak == 13) {
                                continue;
                            }
                            if (znak == 10) {
                                continue;
                            }
                            Print("test04");

                            received = received.replace('A', (char) znak);
                            try {
                                // readLine() waits up to the 4000 ms socket timeout for the rest
                                // of the line.
                                received += myBufferedReader.readLine();
                                Print("test05");
                            } catch (SocketTimeoutException ex) {
                                myVisXPort.PrintERROR("timeout cteni socketu");
                                // The unfinished line is dropped, not handled as a reply.
                                received = "";
                            }
                            if (!received.isEmpty()) {
                                Print("test06");
                                received = Crypto.DecodeString(received);
                                // A first character of 0x15 (NAK) marks a rejected request and
                                // sets errorSUM; the reply is still passed to
                                // validateIncomingData.
                                if (received.charAt(0) == 0x15) {
                                    myVisXPort.PrintERROR("Prijata data:" + "NAK - ERROR HESLO");
                                    errorSUM = true;
                                } else {
                                    PrintTM(" Prijata data:" + received);
                                    errorSUM = false;
                                }

                                // Only replies the queue accepts with 1 are handled. Handshake
                                // steps are checked in order, and the first flag equal to 2 takes
                                // the reply.
                                if (myVisXPort.queue.validateIncomingData(received) == 1) {
                                    Print("test07");
                                    // Kept so that a step which gets an unexpected reply can put
                                    // the write time back as it was.
                                    long lastTm = myVisXPort.queue.lasttimeEpnpWrite;
                                    // Each resolved step puts lastRequestHI REFRESH + 1 ms in the
                                    // past and clears lasttimeEpnpWrite, and after the checks also
                                    // frameInProgress.
                                    if (StReadNetBits == 2) {
                                        StReadNetBits = 0;
                                        myVisXPort.queue.lastRequestHI = System.currentTimeMillis() - myVisXPort.queue.REFRESH - 1;
                                        myVisXPort.queue.lasttimeEpnpWrite = 0;
                                        int slen = received.length();
                                        // testlen leaves out the last three characters, so the
                                        // reply !1866 plus three more characters has length 8 and
                                        // testlen 5.
                                        int testlen = slen - 3;
                                        // !1866 sets IsFw400 and ends the handshake; *180164
                                        // clears it and arms the read-RAM-byte step; !180164
                                        // clears it and ends the handshake.
                                        if ((testlen == 5) && (received.substring(0, 5).compareTo("!1866") == 0)) {
                                            ElementEPNP.IsFw400 = true;
                                            Print("*** SOCK, chybova odpoved CA5 >> prime spojeni s CA5 ***");
                                        } else if ((testlen == 9) && (received.substring(0, 7).compareTo("*180164") == 0)) {
                                            ElementEPNP.IsFw400 = false;
                                            StReadRamByte = 1;
                                            Print("*** SOCK, OK odpoved CA4 >> prime spojeni s CA4 nebo pres DataServer, zkusim ReadRamByte ***");
                                        } else if ((testlen == 9) && (received.substring(0, 7).compareTo("!180164") == 0)) {
                                            ElementEPNP.IsFw400 = false;
                                            Print("*** SOCK, chybova odpoved CA4 >> asi spojeni pres DataServer a neni pripojen prevodnik ***");
                                        } else
                                        {
                                            // Any other reply re-arms the same step, with
                                            // lastRequestHI REFRESH − 1000 ms in the past and the
                                            // old write time restored.
                                            StReadNetBits = 1;
                                            myVisXPort.queue.lastRequestHI = System.currentTimeMillis() - myVisXPort.queue.REFRESH + 1000;
                                            myVisXPort.queue.lasttimeEpnpWrite = lastTm;
                                            Print("*** SOCK, neocekavana odpoved >> prikaz budu zkouset dal ***");
                                        }
                                        received = null;
                                        myVisXPort.queue.frameInProgress = 0;
                                    } else if (StReadRamByte == 2) {
                                        StReadRamByte = 0;
                                        myVisXPort.queue.lastRequestHI = System.currentTimeMillis() - myVisXPort.queue.REFRESH - 1;
                                        myVisXPort.queue.lasttimeEpnpWrite = 0;
                                        int slen = received.length();
                                        int testlen = slen - 3;
                                        // With testlen 12, @1F*400000 ends the handshake and
                                        // @1F!400000 arms LogIn; anything else retries this step
                                        // the same way.
                                        if ((testlen == 12) && (received.substring(0, 10).compareTo("@1F*400000") == 0)) {
                                            Print("*** SOCK, OK odpoved CA5 >> spojeni s CA5 pres DataServer ***");
                                        } else if ((testlen == 12) && (received.substring(0, 10).compareTo("@1F!400000") == 0)) {
                                            StLogIn = 1;
                                            Print("*** SOCK, chybova odpoved CA4 >> prime spojeni s CA4 nebo s CA4 pres DataServer, zadam LogIn admindat ***");
                                        } else
                                        {
                                            StReadRamByte = 1;
                                            myVisXPort.queue.lastRequestHI = System.currentTimeMillis() - myVisXPort.queue.REFRESH + 1000;
                                            myVisXPort.queue.lasttimeEpnpWrite = lastTm;
                                            Print("*** SOCK, neocekavana odpoved >> prikaz budu zkouset dal ***");
                                        }
                                        received = null;
                                        myVisXPort.queue.frameInProgress = 0;
                                    } else if (StGetServerInfo == 2) {
                                        StGetServerInfo = 0;
                                        myVisXPort.queue.lastRequestHI = System.currentTimeMillis() - myVisXPort.queue.REFRESH - 1;
                                        myVisXPort.queue.lasttimeEpnpWrite = 0;

                                        int slen = received.length();
                                        // testlen stays 0 for replies shorter than three
                                        // characters, so the prefix check below fails instead of
                                        // producing a negative length.
                                        int testlen = 0;
                                        if (slen >= 3) {
                                            testlen = slen - 3;
                                        }

                                        boolean isInfo = false;
                                        int didx = 3;
                                        if (testlen >= didx) {
                                            // A server-info reply starts with *01; the hex text
                                            // between index 3 and testlen is turned into bytes.
                                            if (received.substring(0, didx).compareTo("*01") == 0) {
                                                isInfo = true;
                                            }
                                        }
                                        if (isInfo) {
                                            byte values[] = ElementEPNP.hexStringToByteArray(received.substring(didx, testlen));
                                            // The reply is accepted only with at least 88 hex
                                            // characters (44 bytes), a first byte of 0, and a
                                            // second byte equal to the byte count or to the count
                                            // minus 2. For example, testlen 91 gives 44 bytes: a
                                            // second byte of 44 arms LogIn, while 42 is taken as a
                                            // connection through DataServer and skips LogIn.
                                            if (testlen >= (didx + 88)) {
                                                if (values[0] == 0x00) {
                                                    if ((values[1] == ((testlen - didx) / 2)) || (values[1] + 2 == ((testlen - didx) / 2))) {
                                                        if (values[1] + 2 == ((testlen - didx) / 2)) {
                                                            Print("*** SOCK, chybna delka CA4 GetServerInfo >> rozeznano spojeni pres DataServer ***");
                                                        } else {
                                                            StLogIn = 1;
                                                            Print("*** SOCK, OK odpoved CA4 >> prime spojeni s CA4, zadam LogIn admindat ***");
                                                        }
                                                    } else {
                                                        isInfo = false;
                                                    }
                                                } else {
                                                    isInfo = false;
                                                }
                                            } else {
                                                isInfo = false;
                                            }
                                        }

                                        // Any reply that failed a check is only logged, and LogIn
                                        // is not armed.
                                        if (!isInfo) {
                                            Print("*** SOCK, neocekavana odpoved CA4 GetServerInfo >> CA4 LogIn vynechame ***");
                                        }
                                        received = null;
                                        myVisXPort.queue.frameInProgress = 0;
                                    } else if (StLogIn == 2) {
                                        StLogIn = 0;
                                        myVisXPort.queue.lastRequestHI = System.currentTimeMillis() - myVisXPort.queue.REFRESH - 1;
                                        myVisXPort.queue.lasttimeEpnpWrite = 0;
                                        received = null;
                                        myVisXPort.queue.frameInProgress = 0;
                                    } else {
                                        // Ordinary replies are cut before the first '#', completed
                                        // with addressing by the queue and evaluated, and then the
                                        // frame is finished.
                                        received = received.substring(0, received.indexOf("#"));
                                        received = myVisXPort.queue.fillInAddressation(received);
                                        myVisXPort.queue.evaluateIncomingData(received);
                                        received=null;
                                        myVisXPort.queue.m.FinishFrame();
                                    }
                                }
                            }
                        }
                        // ready() stays false once the device has closed the connection, so the
                        // end of the stream is looked for before sleeping.
                        if (!myBufferedReader.ready() && endOfStream()) {
                            throw new EOFException();
                        }
                        try {
                                // Sleeps 100 ms only when no further data is waiting, so bursts of
                                // lines are read back to back.
                                if (!myBufferedReader.ready()) Thread.sleep(100);
                            } catch (Exception ex) {
                        }
                    }
                } catch (IOException ex) {
                    // A lost connection sends the outer loop back to reconnecting, with the
                    // disconnected notice shown again.
                    myVisXPort.PrintERROR("Spojeni ztraceno, zkousim znovu navazat.");
                    IsConnected = false;
                    myVisXPort.DisconnectedInfo.setVisible(true);
                }
            }

        }
        // Once mainloop ends, the socket is closed.
        disconnect();
        Print("test0 KONEC");
    }

}
