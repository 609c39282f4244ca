/*
 * Parses a received message into a DeviceInfo and reports which broadcasts follow and whether the
 * message was only a discovery.
 */
package it.infofactory.iot.core.wifi;

import it.infofactory.iot.core.InvalidMessageException;

/**
 * Gestione dei messaggi di risposta generici.
 */
public interface IResponse {

    void parse(byte[] response, DeviceInfo target) throws InvalidMessageException;

    boolean updateModel();

    boolean ack();

    String nack();

    boolean updateHistory();

    boolean isDiscovery();
}
