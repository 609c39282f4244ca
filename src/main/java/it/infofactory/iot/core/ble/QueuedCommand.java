/*
 * Wraps an ICommand with the address and port it is queued for, forwarding every ICommand call to
 * it while adding retry and completion tracking around notifyResponse.
 */
package it.infofactory.iot.core.ble;

import it.infofactory.iot.core.CommandExecutionStatus;

/**
 *
 * QueuedCommand represent a command in command's queue.
 *
 */
public class QueuedCommand implements ICommand {
    private ICommand command;
    private String address;
    private int port;
    /**
     * With the value 1 a failure is never retried: the first FAILED makes retries 1, 1 < 1 is
     * false, so FAILED is returned and notified set; a value of 2 would allow one retry.
     */
    private static final int MAX_RETRIES = 1;
    private int retries = 0;
    /**
     * True once the command reached a final result, SUCCESS or FAILED with retries used up.
     */
    private boolean notified;

    public QueuedCommand(ICommand command, String address, int port) {
        this.command = command;
        this.address = address;
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }

    public String getAddress() {
        return this.address;
    }

    public byte[] getCommand() {
        return this.command.getCommand();
    }

    public boolean isNotified() {
        return this.notified;
    }
    /**
     * An empty response counts as FAILED without calling the wrapped command; otherwise the
     * wrapped command decides, receiving the address argument and delay unchanged.
     */
    public CommandExecutionStatus notifyResponse(byte[] response, String address, int delay) {
        CommandExecutionStatus result;
        if (response.length > 0) {
            result = this.command.notifyResponse(response, address, delay);
        } else {
            result = CommandExecutionStatus.FAILED;
        }

        switch (result) {
            case CONTINUE :
                // reset retries
                this.retries = 0;
                // CONTINUE means more frames are expected, so the accumulated response is cleared
                // and the command stays open.
                this.notified = false;
                this.resetResponse();
                break;
            case FAILED:
                this.retries += 1;
                // retry
                if (this.retries < MAX_RETRIES) {
                    this.notified = false;
                    this.resetResponse();
                    // A retry is reported to the caller as CONTINUE so it re-sends instead of
                    // finishing.
                    return CommandExecutionStatus.CONTINUE;
                } else {
                    this.notified = true;
                }
                break;
            case SUCCESS:
                this.notified = true;
                break;
        }

        return result;
    }

    /**
     * The remaining methods pass straight through to the wrapped command.
     */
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
        return this.command.getCommandTimeout();
    }

    @Override
    public boolean isFrameCompleted() {
        return this.command.isFrameCompleted();
    }

    @Override
    public void addNotification(byte[] notificationResponse) {
        this.command.addNotification(notificationResponse);
    }

    @Override
    public byte[] getResponse() {
        return this.command.getResponse();
    }

    @Override
    public void resetResponse() {
        this.command.resetResponse();
    }

}
