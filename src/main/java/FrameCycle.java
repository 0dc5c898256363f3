import java.util.ArrayList;

/**
 * The reads of one refresh cycle, sent one after another. The first one left is the read in
 * progress.
 */
public class FrameCycle {

    Queue queue;
    ArrayList<ElementEPNP> reads;

    public FrameCycle(Queue q, ArrayList<ElementEPNP> cteni) {
        queue = q;
        reads = new ArrayList<ElementEPNP>(cteni);
    }

    /**
     * The read is taken off before frameInProgress is cleared, so the queue never sends it again.
     */
    void FinishFrame() {
        reads.remove(0);
        queue.frameInProgress = 0;
    }
}
