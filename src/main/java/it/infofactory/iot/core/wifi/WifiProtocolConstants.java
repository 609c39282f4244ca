/*
 * Byte offsets of the Wi-Fi frame header: device type at 1, protocol version at 2, destination at
 * 3, source at 4, command id at 5, and a two-byte payload size at 6 and 7, with the payload from
 * 8. 0xFF marks an unused address.
 */
package it.infofactory.iot.core.wifi;

import it.infofactory.iot.core.ProtocolConstants;

public class WifiProtocolConstants extends ProtocolConstants {
    public static int POS_DEVICE_TYPE=1;
    public static int POS_PROTO_VERSION=2;
    public static int POS_DEST_ADDR=3;
    public static int POS_SOURCE_ADDR=4;
    public static int POS_COMMAND_ID=5;
    public static int POS_DATA_SIZE=6;

    public static byte DEFAULT_UNUSED_ADDRESS_VALUE=(byte)0xFF;
    public static int MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD =11;
    public static int MIN_SIZE_FOR_MSG_WITH_PAYLOAD =11;

}
