/**
 * The link's cipher. With a password, each printable char (0x20..0x7E) is shifted within those 95
 * chars by the code of the password char at its position in the frame; other bytes pass as they
 * are. Without a password nothing changes.
 */
public class Crypto {

    static String password = "";
    private static int position = 0;

    private static int Shift(int znak, int posun) {
        if ((znak < 0x20) || (znak > 0x7E)) {
            return znak;
        }
        return 0x20 + Math.floorMod(znak - 0x20 + posun, 95);
    }

    /**
     * Codes the next byte of the outgoing frame; the position runs on until CryptOutReset.
     */
    static byte CodeByte(byte b) {
        if (password.isEmpty()) {
            return b;
        }
        return (byte) Shift(b, password.charAt(position++ % password.length()));
    }

    static void CryptOutReset() {
        position = 0;
    }

    /**
     * Decodes one received line, from position 0.
     */
    static String DecodeString(String s) {
        if (password.isEmpty()) {
            return s;
        }
        StringBuilder vysledek = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            vysledek.append((char) Shift(s.charAt(i), -password.charAt(i % password.length())));
        }
        return vysledek.toString();
    }
}
