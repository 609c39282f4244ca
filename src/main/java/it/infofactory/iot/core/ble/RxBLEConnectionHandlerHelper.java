package it.infofactory.iot.core.ble;

/**
 *
 * RxBLEConnectionHandlerHelper helper class.
 *
 */
public class RxBLEConnectionHandlerHelper {
}
