package it.infofactory.iot.core;

/**
 * Thrown when a received frame fails a length, start/end byte or checksum check.
 */
public class InvalidMessageException extends Exception {
    public InvalidMessageException(String message) {
        super(message);
    }
}
