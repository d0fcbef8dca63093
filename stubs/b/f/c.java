package b.f;

/** Stand-in for the BLE library's (obfuscated) hex helper: bytes as hex text. */
public class c {
    public static String a(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
