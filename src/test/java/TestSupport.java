import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

/**
 * Test helper: tees System.out and System.err into a buffer, so tests can read the program's
 * log; finds the example pictures and the elements that VisXPort built.
 */
class TestSupport {

    private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    static {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (buffer) {
                    buffer.write(b, off, len);
                }
                original.write(b, off, len);
            }
        }, true);
    }

    static String text() {
        synchronized (buffer) {
            return buffer.toString();
        }
    }

    static void clear() {
        synchronized (buffer) {
            buffer.reset();
        }
    }

    /** An example picture by its absolute path. */
    static String picture(String name) {
        return Paths.get("example", name).toAbsolutePath().toString();
    }

    static MyNState element(VisXPort visXPort, int i) {
        return (MyNState) visXPort.queue.reads.get(i).element;
    }
}
