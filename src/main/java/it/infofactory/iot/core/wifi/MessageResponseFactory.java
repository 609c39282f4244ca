/*
 * Chooses from the raw message bytes the IResponse parser that updateModel then applies.
 */
package it.infofactory.iot.core.wifi;

import it.infofactory.iot.core.InvalidMessageException;

public abstract class MessageResponseFactory {

    public abstract IResponse getResponseParser(byte[] response) throws InvalidMessageException;

}
