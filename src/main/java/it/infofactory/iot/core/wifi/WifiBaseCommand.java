/*
 * Builds outgoing Wi-Fi command frames and classifies the device's replies. The three-argument
 * createCommand lays out the header and the payload. The four-argument overload builds on it,
 * stamps a device type and recomputes the checksum, giving the finished frame. notifyResponse
 * treats each reply as final and maps it to SUCCESS or FAILED through isValidResponse.
 */
package it.infofactory.iot.core.wifi;

import it.infofactory.iot.core.BaseCommand;
import it.infofactory.iot.core.ByteArrayUtils;
import it.infofactory.iot.core.ByteUtils;
import it.infofactory.iot.core.CommandExecutionStatus;

public abstract class WifiBaseCommand extends BaseCommand {

    /**
     * The device type is written after the base frame is built and before checkSum runs, so the
     * checksum covers it; the array returned by checkSum is the one handed back.
     */
    protected byte[] createCommand(byte command, byte[] data, int protoVesion, byte deviceType) {
            byte[] cmd = createCommand(command, data, protoVesion);
            cmd[WifiProtocolConstants.POS_DEVICE_TYPE] = deviceType;
            cmd = ByteArrayUtils.checkSum(cmd);
            return cmd;
    }

    @Override
    protected byte[] createCommand(byte command, byte[] data, int protoVersion) {
        int dataLenght = (data == null) ? 0 : data.length;
        // Both minimum sizes are 11, so a frame is always 11 bytes plus the payload: a 3-byte
        // payload gives a 14-byte frame.
        int commandLenght = (dataLenght == 0) ? WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD +dataLenght
                : WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD +dataLenght;
        byte[] cmd = super.createEmptyCommand(command, WifiProtocolConstants.POS_COMMAND_ID,commandLenght);
        cmd[WifiProtocolConstants.POS_PROTO_VERSION] = ByteUtils.getSingleByteValue(protoVersion);

        cmd[WifiProtocolConstants.POS_DEST_ADDR] = WifiProtocolConstants.DEFAULT_UNUSED_ADDRESS_VALUE;
        cmd[WifiProtocolConstants.POS_SOURCE_ADDR] = WifiProtocolConstants.DEFAULT_UNUSED_ADDRESS_VALUE;

        if (data != null) {
            if (commandLenght < WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD) {
                return cmd;
            }
            // The two size bytes from get2ByteValue are stored in reversed order at offsets 6 and
            // 7, and the payload follows from offset 8, so a 3-byte payload fills offsets 8 to 10.
            byte[] dataSize = ByteArrayUtils.get2ByteValue(data.length);
            cmd[WifiProtocolConstants.POS_DATA_SIZE] = dataSize[1];
            cmd[WifiProtocolConstants.POS_DATA_SIZE + 1] = dataSize[0];
            for (int i = 0; i < data.length; i++) {
                cmd[WifiProtocolConstants.POS_DATA_SIZE + 2 + i] = data[i];
            }
        }
        return cmd;
    }

    @Override
    public CommandExecutionStatus notifyResponse(byte[] res, String deviceAddress, int port) {
        if (isValidResponse(res)) {
            return CommandExecutionStatus.SUCCESS;
        } else {
            return CommandExecutionStatus.FAILED;
        }
    }

    /**
     * A response counts as valid only if its command-id byte equals -1 (0xFF); any other value, or
     * a null array or one too short to hold that byte, is rejected.
     */
    protected boolean isValidResponse(byte[] res) {
        if ((res == null) || (res.length <= WifiProtocolConstants.POS_COMMAND_ID)) {
            return false;
        }
        if (res[WifiProtocolConstants.POS_COMMAND_ID] != -1) {
            return false;
        }
        return true;
    }
}
