package it.infofactory.iot.core.ble;

import it.infofactory.iot.core.CommandExecutionStatus;

/**
 *
 *
 * Commands used to communicate with the device
 *
 */
public interface ICommand {
    /**
     * Gets the command to be sent over BLE
     */
    public byte[] getCommand();

    /**
     * Gets a <code>String</code> representation of the action performed by this command.
     * The action is used for notifications about the command execution.
     */
    public String getCommandAction();

    /**
     * Gets a <code>String</code> representation of the error message to be sent
     * when this command fails.
     * <p>
     * Returns an empty string if no error has to be displayed via UI error message.
     */
    public String getCommandFailed();


    /**
     * Gets a <code>String</code> representation of the success message to be sent
     * when this command succeed.
     * <p>
     * Returns an empty string if no success has to be displayed via UI success message.
     */
    public String getCommandSuccess();

    /**
     * Returns <code>true</code> if the command is expected to send progress notifications
     * to the UI while waiting for the remote device response, <code>false</code> otherwise.
     */
    public boolean notifyProgress();

    /**
     * Returns the current command value, i.e. the index computed by the number of commands which have been
     * already executed (including the current one), starting from value 1.
     */
    public int getCurrCommandIndex();

    /**
     * Returns the number of commands that has to be executed. This value includes the current command.
     */
    public int getNumOfCommandsToExecute();

    /**
     * Returns the timeout, in milliseconds, to wait for a notification
     * on the succesful/unsuccesful execution of this command.
     */
    public long getCommandTimeout();

    /**
     * Returns <code>true</code> if the command has been completed, <code>false</code>
     * otherwise.
     */
    public boolean isFrameCompleted();

    /**
     * Adds a new part of the notification response for this command to the current
     * notification response buffer.
     */
    public void addNotification(byte[] notificationResponse);

    /**
     * Gets the current response for this command.
     */
    public byte[] getResponse();

    /**
     * Clears current notification response data.
     */
    public void resetResponse();

    /**
     * Notifies this command that a response terminator has been received, so that the command itself
     * can check if it has been terminated by the BLE peripheral (or if it needs more data)
     *
     * @param bytes the response bytes for this command
     * @return the resulting execution status of this command
     */
    public CommandExecutionStatus notifyResponse(byte[] bytes, String address, int errorMessage);
}
