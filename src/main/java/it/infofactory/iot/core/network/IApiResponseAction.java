/*
 * Receives an ExecuteApi result: done on HTTP 200, error otherwise.
 */
package it.infofactory.iot.core.network;

public interface IApiResponseAction {
    void done(ApiResponse response);

    void error(ApiResponse response);
}
