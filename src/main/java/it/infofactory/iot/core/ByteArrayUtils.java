package it.infofactory.iot.core;

import java.util.Arrays;

/**
 * Frame helpers. A frame starts with 0x02 and ends with 0x03; the two bytes before the end byte
 * hold the checksum, high byte first: the 16-bit sum of every byte before it.
 */
public class ByteArrayUtils {

    private static final int ACK = 0xFF;

    public static String printBytesinHexStr(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(ByteUtils.hexToString(b));
        }
        return sb.toString();
    }

    public static byte[] copyArray(byte[] source, int length) {
        return Arrays.copyOf(source, length);
    }

    /**
     * The value as two bytes, {high, low}.
     */
    public static byte[] get2ByteValue(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] stringToArray(String value) {
        return value.getBytes();
    }

    /**
     * Writes the checksum into the frame and returns it.
     */
    public static byte[] checkSum(byte[] frame) {
        byte[] sum = get2ByteValue(computeChecksum(frame, frame.length));
        frame[frame.length - 3] = sum[0];
        frame[frame.length - 2] = sum[1];
        return frame;
    }

    public static void validateChecksumOrThrow(byte[] frame, int length) throws InvalidMessageException {
        int expected = computeChecksum(frame, length);
        int found = ((frame[length - 3] & 0xFF) << 8) | (frame[length - 2] & 0xFF);
        if (expected != found) {
            throw new InvalidMessageException("Invalid checksum: expected=[" + expected + "] but founded=[" + found + "]");
        }
    }

    /**
     * An acknowledgement carries 0xFF in the command-id byte and no payload.
     */
    public static boolean responseWithPayload(byte[] frame, int posCommandId) {
        return (frame[posCommandId] & 0xFF) != ACK;
    }

    private static int computeChecksum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length - 3; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }
}
