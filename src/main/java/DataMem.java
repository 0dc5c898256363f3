import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The bytes of one reply of the device.
 */
public class DataMem {

    byte[] data;

    public DataMem(byte[] bytes) {
        data = bytes;
    }

    float getDataREAL(int i) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat(4 * i);
    }
}
