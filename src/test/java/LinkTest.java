/*
 * Each test writes a visualization file aimed at a Device server on a free local port, builds
 * VisXPort, starts its queue and TcpIp threads, then polls what the device received and what the
 * program logged. Both elements are nstate, reading addresses 0x10 and 0x20, with refresh 100 so
 * cycles come every 100 ms.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The link: VisXPort built from a visualization file, its queue and TcpIp running against the
 * device stand-in in this JVM.
 */
class LinkTest {

    Device device;
    VisXPort visXPort;

    void start(String mode, String devicePassword, String password) throws IOException {
        // Port 0 picks a free port; separate device and file passwords allow a mismatch.
        device = new Device(0, mode, devicePassword);
        device.start();
        Path vis = Files.createTempFile("link", ".vis");
        vis.toFile().deleteOnExit();
        Files.writeString(vis, "ip localhost\nport " + device.server.getLocalPort() + "\npassword " + password
                + "\nrefresh 100\n"
                + "nstate 0 0 0010 0=" + TestSupport.picture("off.png") + " 1=" + TestSupport.picture("on.png") + "\n"
                + "nstate 50 0 0020 0=" + TestSupport.picture("off.png") + " 2=" + TestSupport.picture("alarm.png") + "\n");
        TestSupport.clear();
        visXPort = new VisXPort(vis.toString());
        visXPort.queue.start();
        visXPort.tcp.start();
    }

    @AfterEach
    void stop() throws IOException {
        // Interrupting ends the queue's sleep and its loop; mainloop is cleared before disconnect
        // so the old TcpIp stops too.
        visXPort.queue.interrupt();
        visXPort.tcp.mainloop = false;
        visXPort.tcp.disconnect();
        device.close();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    long count(String prefix) {
        // Device records requests already deciphered, so prefixes are plain bodies.
        return device.requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * Each row gives the first request bodies expected for a mode and a logged text; only the ca5
     * row expects IsFw400 set.
     */
    @ParameterizedTest
    @CsvSource({
        "ca4,   N M400000 Ladmindat R,  'zadam LogIn admindat'",
        "ca5,   N R,                    'prime spojeni s CA5'",
        "ca5ds, N M400000 R,            'spojeni s CA5 pres DataServer'",
        "ds,    N R,                    'neni pripojen prevodnik'",
        "other, N N,                    'prikaz budu zkouset dal'"})
    void detectionTakesTheBranchOfTheDevice(String mode, String steps, String logged) throws Exception {
        start(mode, "tajne", "tajne");
        String[] expected = steps.split(" ");
        waitUntil(() -> device.requests.size() >= expected.length);
        for (int i = 0; i < expected.length; i++) {
            // The '#' keeps N from matching a longer body; R is followed by its address instead.
            assertTrue(device.requests.get(i).startsWith(expected[i] + (expected[i].equals("R") ? "" : "#")));
        }
        assertTrue(TestSupport.text().contains(logged));
        assertEquals(mode.equals("ca5"), ElementEPNP.IsFw400);
    }

    @ParameterizedTest
    @CsvSource({"ca4, 2, 'prime spojeni s CA4, zadam LogIn'", "ds, 0, 'rozeznano spojeni pres DataServer'"})
    void serverInfoTellsDirectCa4FromDataServer(String mode, long logins, String logged) throws Exception {
        start(mode, "tajne", "tajne");
        waitUntil(() -> count("R") > 0);
        visXPort.tcp.StGetServerInfo = 1;
        waitUntil(() -> TestSupport.text().contains(logged) && count("Ladmindat#") == logins);
        assertEquals(1, count("I#"));
    }

    @Test
    void picturesFollowTheValuesSetAtTheDevice() throws Exception {
        start("ca4", "tajne", "tajne");
        MyNState first = TestSupport.element(visXPort, 0);
        MyNState second = TestSupport.element(visXPort, 1);
        // Device memory starts at zero, so both elements first show their value-0 picture.
        waitUntil(() -> second.platno.image == second.images[0]);
        // Storing 1.0 at 0x10 moves only the first element to images[1]; 2.0 at 0x20 is the second
        // element's second pair.
        device.store(0x10, 1);
        waitUntil(() -> first.platno.image == first.images[1]);
        assertTrue(second.platno.image == second.images[0]);
        device.store(0x20, 2);
        waitUntil(() -> second.platno.image == second.images[1]);
        assertFalse(visXPort.DisconnectedInfo.isVisible());
    }

    @Test
    void wrongPasswordGetsNakAndTheLinkKeepsTrying() throws Exception {
        // The device deciphers with another password, so checksums fail and it replies 0x15; the
        // link must log it and keep sending.
        start("ca4", "jine", "tajne");
        waitUntil(() -> TestSupport.text().contains("NAK - ERROR HESLO"));
        waitUntil(() -> device.requests.size() >= 2);
    }

    @Test
    void reconnectsWhenTheDeviceIsBack() throws Exception {
        start("ca4", "tajne", "tajne");
        MyNState first = TestSupport.element(visXPort, 0);
        int port = device.server.getLocalPort();
        waitUntil(() -> first.platno.image == first.images[0]);
        device.close();
        waitUntil(() -> visXPort.DisconnectedInfo.isVisible());
        assertTrue(TestSupport.text().contains("Spojeni ztraceno"), "the end of the stream is seen");
        // Same port, and the value is stored before start, so the first read after reconnecting
        // already gives 1.
        device = new Device(port, "ca4", "tajne");
        device.store(0x10, 1);
        device.start();
        waitUntil(() -> first.platno.image == first.images[1]);
        assertFalse(visXPort.DisconnectedInfo.isVisible());
    }
}
