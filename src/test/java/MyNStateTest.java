/*
 * Builds VisXPort without starting its threads, so no connection is made and replies are fed
 * straight into queue.evaluateIncomingData. The tests check placement from the file, default
 * pictures, load errors and how a received REAL selects a picture.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The nstate element as VisXPort builds it from a visualization file.
 */
class MyNStateTest {

    /** A REAL reaches the elements of an address as the link hands it on. */
    static void receive(VisXPort visXPort, String address, float value) {
        // Hex bytes go out low byte first, matching DataMem's little-endian read; 1.0f has bits
        // 0x3F800000, so address 0010 gets 0010*0000803F.
        int bits = Float.floatToIntBits(value);
        visXPort.queue.evaluateIncomingData(String.format("%s*%02X%02X%02X%02X",
                address, bits & 0xFF, (bits >> 8) & 0xFF, (bits >> 16) & 0xFF, bits >>> 24));
    }

    @Test
    void exampleShowsEachDefaultPictureAtItsPlaceWhileDisconnected() throws IOException {
        VisXPort visXPort = new VisXPort("example/demo.vis");
        assertEquals(2, visXPort.queue.reads.size());
        MyNState first = TestSupport.element(visXPort, 0);
        // images[2] is the default, stored after two value pictures, and shows while disconnected.
        assertSame(first.images[2], first.platno.image);
        assertEquals(new Rectangle(20, 40, 40, 40), first.panel.getBounds());
        assertEquals(new Rectangle(80, 40, 40, 40), TestSupport.element(visXPort, 1).panel.getBounds());
        assertTrue(visXPort.DisconnectedInfo.isVisible());
    }

    @Test
    void unknownElementAndMissingPictureAreReportedAndTheRestLoads(@TempDir Path dir) throws IOException {
        Path vis = dir.resolve("test.vis");
        // gauge is unknown, so only one read exists; the missing picture leaves images[0] null
        // while the default at images[1] shows.
        Files.writeString(vis, "gauge 0 0 0010 0=x.png\n"
                + "nstate 0 0 0020 0=missing.png *=" + TestSupport.picture("off.png") + "  # comment\n");
        TestSupport.clear();
        VisXPort visXPort = new VisXPort(vis.toString());
        assertEquals(1, visXPort.queue.reads.size());
        assertTrue(TestSupport.text().contains("neznamy prvek: gauge"));
        assertTrue(TestSupport.text().contains("missing.png"));
        MyNState element = TestSupport.element(visXPort, 0);
        assertNull(element.images[0]);
        assertSame(element.images[1], element.platno.image);
    }

    @Test
    void valuePicksItsPictureElseTheDefaultElseNothing(@TempDir Path dir) throws IOException {
        Path vis = dir.resolve("test.vis");
        // The default comes first on the line but lands at index 2. 1.5 matches exactly; 7 matches
        // nothing, so the default shows.
        Files.writeString(vis, "nstate 0 0 0010 *=" + TestSupport.picture("unknown.gif") + " 0=" + TestSupport.picture("off.png")
                + " 1.5=" + TestSupport.picture("on.png") + "\n"
                + "nstate 50 0 0020 1=" + TestSupport.picture("on.png") + "\n");
        VisXPort visXPort = new VisXPort(vis.toString());
        MyNState withDefault = TestSupport.element(visXPort, 0);
        MyNState noDefault = TestSupport.element(visXPort, 1);

        receive(visXPort, "0010", 1.5f);
        assertSame(withDefault.images[1], withDefault.platno.image);
        receive(visXPort, "0010", 7);
        assertSame(withDefault.images[2], withDefault.platno.image);

        receive(visXPort, "0020", 1);
        assertEquals(new Rectangle(50, 0, 40, 40), noDefault.panel.getBounds());
        // With no default, 7 leaves no picture and the panel shrinks to zero size at the same
        // place.
        receive(visXPort, "0020", 7);
        assertNull(noDefault.platno.image);
        assertEquals(new Rectangle(50, 0, 0, 0), noDefault.panel.getBounds());

        receive(visXPort, "0010", 0);
        // Disabled shows the default; enabling restores the picture of the last value, 0.
        withDefault.setEnabled(false);
        assertSame(withDefault.images[2], withDefault.platno.image);
        withDefault.setEnabled(true);
        assertSame(withDefault.images[0], withDefault.platno.image);
    }
}
