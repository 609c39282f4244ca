package it.infofactory.iot.core;

/**
 * Base of the protocol constant holders (BLE and Wi-Fi); each subclass gives its own byte offsets
 * and frame sizes.
 */
public class ProtocolConstants {
}
