/*
 * Declares the channel handed to UpdateManager.initialize: every operation may throw
 * BasicTransport, except the connection check.
 */
package app.cos.task;

import app.transport.base.BasicTransport;

public interface SeChannel {
    void closeConnection() throws BasicTransport;

    String fetch(String command) throws BasicTransport;

    void initialize() throws BasicTransport;

    boolean isConnected();

    void openChannel() throws BasicTransport;

    void reset() throws BasicTransport;

    String request(String command) throws BasicTransport;
}
