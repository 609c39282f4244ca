/*
 * Describes a command to send: its bytes and timeout, the broadcast action strings, progress
 * counts, and how each reply yields CONTINUE, SUCCESS or FAILED.
 */
package it.infofactory.iot.core.wifi;

import it.infofactory.iot.core.CommandExecutionStatus;

public interface ICommand {

    byte[] getCommand();

    String getCommandSuccess();

    String getCommandFailed();

    String getCommandAction();

    boolean notifyProgress();

    int getCurrCommandIndex();

    int getNumOfCommandsToExecute();

    CommandExecutionStatus notifyResponse(byte[] packet, String address, int port);

    long getCommandTimeout();
}
