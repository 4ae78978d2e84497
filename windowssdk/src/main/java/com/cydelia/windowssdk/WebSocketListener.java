/*
 * Callbacks that the SDK's WebSocket server makes for messages, errors, client connections and
 * server start and stop.
 */
package com.cydelia.windowssdk;

public interface WebSocketListener {
    void onWebSocketDataReceived(String data);

    void onError(String errorMessage);

    void onWebSocketConnected(String remoteAddress);

    void onWebSocketDisconnected(String remoteAddress);
    void webServerStarted();
    void webserverStopped();
}
