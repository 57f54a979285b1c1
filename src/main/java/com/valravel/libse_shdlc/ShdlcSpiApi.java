/*
 * Wraps a native library that opens a device node, exchanges string commands over it and closes it
 * again. Callers connect with a device path, send commands and disconnect, and can switch logging
 * per layer. Native error codes become Java exceptions. The send call returns the response string,
 * so the native side writes its status into the shared LibContext, which is read right after the
 * call.
 */
package com.valravel.libse_shdlc;

import java.security.InvalidParameterException;
import java.util.concurrent.TimeoutException;

public class ShdlcSpiApi {
    static {
        // Runs when the class is first initialized, so the native methods are bound before any
        // instance calls them.
        System.loadLibrary("native-lib");
    }

    public static int SWP_LAYER = 0;
    public static int HDLC_LAYER = 1;
    public static int HCI_LAYER = 2;
    public static int SPI_LAYER = 3;
    public static int READER_LAYER = 4;
    private final int ERR_OK = 0;
    private final int ERR_BAD_PARAM = -1;
    private final int ERR_BAD_HARD = -2;
    private final int ERR_TIMEOUT = -3;
    private final int ERR_UNSUPPORTED_FUNC = -4;

    class LibContext {
        /**
         * Written by native code during SendAndReceiveAsync; ERR_OK means the returned response is
         * valid.
         */
        int status;
    }

    LibContext mLibContext = new LibContext();

    // flag={0:SWP, 1:HDLC, 2:HCI, 3:SPI, 4:READER}
    public void setLogLayerOnOff(int flag, int on_off) {
        setLogLayer(flag, on_off);
    }

    public void connectAsync(String path) throws InvalidParameterException,
            TimeoutException {
        int ret = connect_Async(path);
        // Only bad-parameter and timeout codes throw; any other code, including ERR_BAD_HARD,
        // returns normally.
        if (ret == ERR_BAD_PARAM)
            throw new InvalidParameterException("Error bad parameter");
        else if (ret == ERR_TIMEOUT)
            throw new TimeoutException("Error timeout");
    }

    public void disconnectAsync() throws InvalidParameterException,
            TimeoutException {
        int ret = disconnect_Async();
        if (ret == ERR_BAD_PARAM)
            throw new InvalidParameterException("Error bad parameter");
        else if (ret == ERR_TIMEOUT)
            throw new TimeoutException("Error timeout");
    }

    public String sendAndReceiveAsync(String cmd)
            throws UnsupportedOperationException, InvalidParameterException,
            TimeoutException {
        String resp;
        int err;

        // 180_000 ms is three minutes.
        resp = SendAndReceiveAsync(mLibContext, cmd, 180_000); // timeout is in
        // ms
        err = mLibContext.status;
        // Status must be read after the call, because the same context is reused by every send.
        if (err == ERR_OK)
            return resp;
        else if (err == ERR_BAD_PARAM)
            throw new InvalidParameterException("Error bad parameter");
        else if (err == ERR_TIMEOUT)
            throw new TimeoutException("Error timeout");
        else
            throw new UnsupportedOperationException("Unsupported error");
    }

    private native String SendAndReceiveAsync(LibContext libContextH,
                                              String cmd, int async_timeout_ms);

    private native int connect_Async(String devnode);

    private native int disconnect_Async();

    private native void setLogLayer(int flag, int on_off);

}
