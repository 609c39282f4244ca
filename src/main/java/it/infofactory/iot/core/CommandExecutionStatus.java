package it.infofactory.iot.core;

/**
 * Enum used by a command to notify the command queue of the command status.
 */
public enum CommandExecutionStatus {
    /**
     * The command is successfully terminated
     */
    SUCCESS,
    /**
     * The command has failed
     */
    FAILED,
    /**
     * The command has been notified about the sent command response, but the
     * command itself must be re-executed to fulfill request
     */
    CONTINUE;
}
