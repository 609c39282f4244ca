package it.infofactory.iot.core;

/**
 * Conversions between single bytes and integer values.
 */
public class ByteUtils {

    /**
     * Unsigned value of one byte, 0 to 255.
     */
    public static int getIntValue(byte value) {
        return value & 0xFF;
    }

    /**
     * Signed 16-bit value of two bytes, high byte first: 02 29 gives 553, FC 18 gives -1000.
     */
    public static int getIntValue(byte high, byte low) {
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    public static byte getSingleByteValue(int value) {
        return (byte) value;
    }

    public static String hexToString(byte value) {
        return String.format("%02X", value & 0xFF);
    }
}
