package it.infofactory.iot.core;

import it.infofactory.iot.core.wifi.ICommand;

/**
 * Base of the device commands: builds the frame skeleton and names the command's action after its
 * class.
 */
public abstract class BaseCommand implements ICommand {

    protected abstract byte[] createCommand(byte command, byte[] data, int protoVersion);

    /**
     * A frame of the given length with start byte, end byte and command id set.
     */
    protected byte[] createEmptyCommand(byte command, int posCommandId, int length) {
        byte[] cmd = new byte[length];
        cmd[0] = 2;
        cmd[length - 1] = 3;
        cmd[posCommandId] = command;
        return cmd;
    }

    @Override
    public String getCommandAction() {
        return getClass().getName();
    }
}
