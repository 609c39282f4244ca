/*
 * Wraps a BaseCommand with its destination address and port for the service's queue, forwarding
 * the other ICommand calls to it. Its own logic is in notifyResponse, which counts consecutive
 * failures and sets the notified flag the service checks before removing the command from the
 * queue head.
 */
package it.infofactory.iot.core.wifi;

import it.infofactory.iot.core.BaseCommand;
import it.infofactory.iot.core.CommandExecutionStatus;

public class QueuedCommand implements ICommand {

    private static final int MAX_RETRIES = 3;
    private BaseCommand command;
    private boolean notified;
    private int retries = 0;
    private String address;
    private int port;

    public QueuedCommand(BaseCommand command, String address, int port) {
        this.command = command;
        this.address = address;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public byte[] getCommand() {
        return this.command.getCommand();
    }

    public boolean isNotified() {
        return notified;
    }

    @Override
    public CommandExecutionStatus notifyResponse(byte[] packet, String address, int port) {
        CommandExecutionStatus status = this.command.notifyResponse(packet, address, port);

        switch (status) {
            case CONTINUE:
                // CONTINUE resets the failure count, so only failures in a row count toward the
                // limit.
                retries = 0;
                notified = false;
                break;
            case SUCCESS:
                notified = true;
                break;
            case FAILED:
                // Example: the first and second FAILED raise retries to 1 and 2 and are reported
                // as CONTINUE, so the service resends; the third raises it to 3, sets notified and
                // passes FAILED on.
                retries++;
                if (retries < MAX_RETRIES) {
                    notified = false;
                    return CommandExecutionStatus.CONTINUE;
                } else {
                    notified = true;
                }
                break;
        }
        return status;
    }

    @Override
    public String getCommandSuccess() {
        return this.command.getCommandSuccess();
    }

    @Override
    public String getCommandAction() {
        return this.command.getCommandAction();
    }

    @Override
    public String getCommandFailed() {
        return this.command.getCommandFailed();
    }

    @Override
    public boolean notifyProgress() {
        return this.command.notifyProgress();
    }

    @Override
    public int getCurrCommandIndex() {
        return this.command.getCurrCommandIndex();
    }

    @Override
    public int getNumOfCommandsToExecute() {
        return this.command.getNumOfCommandsToExecute();
    }

    @Override
    public long getCommandTimeout() {
        return command.getCommandTimeout();
    }
}
