package it.infofactory.iot.core.network;

/**
 * The enumerated methods of HTTP calls.
 *
 */
public enum ApiMethod {
    /**
     * POST_JSON sends a JSON body; POST_DATA sends form parameters.
     */
    POST_JSON,
    POST_DATA,
    GET_JSON,
    DELETE,
    PUT_JSON,
    GET_FILE
}
