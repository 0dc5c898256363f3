/**
 * One read of the device: the REAL (4 bytes) at an address, for one element.
 */
public class ElementEPNP {

    static boolean IsFw400 = false;
    int address;
    int length = 4;
    MyBase element;

    public ElementEPNP(int adresa, MyBase prvek) {
        address = adresa;
        element = prvek;
    }

    String getRequest() {
        return String.format("R%04X%02X", address, length);
    }

    static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
