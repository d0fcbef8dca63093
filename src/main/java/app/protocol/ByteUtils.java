/*
 * Builds and checks the pillow's binary frames and supplies the big-endian byte helpers they use.
 * buildFrame places length, sequence, command and payload after a caller-given header and appends
 * a CRC-16 over all preceding bytes. isValid recomputes that CRC over all but the last two bytes,
 * so a frame can be checked without knowing its header. indexesOf finds every occurrence of a byte
 * pattern, such as a header, in a buffer.
 */
package app.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 脉枕帧格式（大端）：
 * 帧头 | 负载长度(2) | 帧号(4) | 指令(2) | 负载 | 校验(2)
 * 帧头为空时指令低字节在第 7 位，负载从第 8 位开始；校验为之前全部字节的 CRC-16/CCITT，
 * 所以不需要知道帧头也能校验，未收完的帧校验不过，留待下一段拼接。
 */
public class ByteUtils {

    public static byte[] buildFrame(byte[] header, Integer sequence, byte[] payload, short cmd) {
        if (payload == null) {
            payload = new byte[]{};
        }
        // Only the low two bytes of the length are kept, so payloads over 65535 bytes wrap; the
        // length counts the payload alone.
        byte[] frame = concat(header, copyRange(intToBytes(payload.length), 2, 2));
        // sequence is unboxed here, so a null Integer throws NullPointerException.
        frame = concat(frame, intToBytes(sequence));
        frame = concat(frame, copyRange(intToBytes(cmd), 2, 2));
        frame = concat(frame, payload);
        // Example: an empty header, sequence 1, command 0x01 and payload {1, 80} give 00 02 00 00
        // 00 01 00 01 01 50 plus two CRC bytes, 12 in all.
        return concat(frame, copyRange(intToBytes(crc(frame, frame.length)), 2, 2));
    }

    public static boolean isValid(byte[] frame) {
        // 10 is the size with an empty header and empty payload (2+4+2+2); the stored CRC is read
        // signed and masked back to 0–65535 before comparing.
        return frame.length >= 10
                && crc(frame, frame.length - 2) == (bytesToShort(copyRange(frame, frame.length - 2, 2)) & 0xFFFF);
    }

    private static int crc(byte[] data, int length) {
        // Polynomial 0x1021, initial value 0xFFFF, most significant bit first, no final XOR.
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Bits pushed above bit 15 never reach the bit-15 test, so one mask at the end matches
        // masking at every step.
        return crc & 0xFFFF;
    }

    public static byte[] copyRange(byte[] src, int start, int length) {
        // Zero-pads when start + length runs past src, and throws when start exceeds src.length.
        return Arrays.copyOfRange(src, start, start + length);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * pattern 在 data 中每次出现的位置；空 pattern 只在 0 处
     */
    public static List<Integer> indexesOf(byte[] data, byte[] pattern) {
        List<Integer> indexes = new ArrayList<>();
        // Matches may overlap, so data {1,1,1} with pattern {1,1} yields [0, 1]; an empty pattern
        // yields [0], even for empty data.
        for (int i = 0; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(copyRange(data, i, pattern.length), pattern)) {
                indexes.add(i);
                if (pattern.length == 0) {
                    break;
                }
            }
        }
        return indexes;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
    }

    public static short bytesToShort(byte[] bytes) {
        // The result is signed: {0xFF, 0xFE} gives -2, which becomes 65534 after masking with
        // 0xFFFF.
        return (short) ((bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
