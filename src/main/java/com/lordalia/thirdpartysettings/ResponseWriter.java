/*
 * Writes text replies as UTF-8 bytes to a connection's output stream and closes that stream and
 * the connection. send adds the byte count to DataUsage, writes, and flushes every reply at once.
 * It logs any failure and rethrows it as ProtocolException. The method is synchronized and also
 * locks the stream, so replies from the reader thread and the broadcast receiver do not
 * interleave.
 */
package com.lordalia.thirdpartysettings;

import com.zallaren.net.Connection;
import com.zallaren.remote42.remotesupport.ProtocolException;
import com.zallaren.remote42.remotesupport.RemoteProtocol;
import com.lordalia.ix.DataUsage;
import com.lordalia.capture.Logger;

import java.io.OutputStream;

public class ResponseWriter {
    private final OutputStream outputStream;

    private final Connection connection;

    ResponseWriter(Connection connection) {
        this.connection = connection;
        this.outputStream = connection.getOutputStream();
    }

    public void close() {
        RemoteProtocol.closeStream(outputStream);
        RemoteProtocol.closeConnection(connection);
    }

    public synchronized void send(String response) {
        try {
            DataUsage.addRsupportOutgoing(response.getBytes("UTF-8").length);
            synchronized (outputStream) {
                outputStream.write(response.getBytes("UTF-8"));
                outputStream.flush();
            }
        } catch (Exception exception) {
            Logger.logException(exception);
            throw new ProtocolException(exception);
        }
    }
}
