package it.infofactory.iot.core;

/**
 * Thrown when a command cannot be written to the device socket.
 */
public class SendCommandException extends Exception {
    public SendCommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
