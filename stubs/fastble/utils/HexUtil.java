package fastble.utils;

/** Stand-in for the BLE library's hex helper: bytes as hex text. */
public class HexUtil {
    public static String formatHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
