/*
 * Runs one ZeroMQ socket loop on the IntentService worker thread, with the socket pattern supplied
 * by subclasses. onHandleIntent waits for the interface property to read "1", sets shouldBind, and
 * then calls the subclass run() repeatedly, closing the socket after each return, until shouldStop
 * is set. Subclasses call connect(int), which creates the socket, binds or connects it according
 * to ConnectionInfo, and builds the single poll item that run() polls. shouldBind and shouldStop
 * are the flags run() uses to ask for a reconnect or for the loop to end.
 */
package org.lorvetra.andy.zmqbaseservice;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

import org.lorvetra.andy.AndyProp;
import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.lorvetra.andy.zmqbaseservice.exception.ZmqServiceException;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public abstract class ZmqBaseService extends IntentService {
    private static final String INTERFACE_AVAILABLE_PROPERTY = "/Andy/Interface/Available";
    private static final int INTERFACE_WAITING_TIME = 100;

    /**
     * Left for subclass constructors to assign; the log calls here use whatever value it has.
     */
    protected String TAG;

    ZMQ.Socket mZmqSocket;
    ZMQ.PollItem[] mPollItems;

    /**
     * Set to true only in connect(int) when connecting fails; once true, onHandleIntent stops
     * calling run() and returns.
     */
    boolean shouldStop = false;
    /**
     * When true, the next run() must call connect(int) before polling; connect(int) clears it
     * after it succeeds.
     */
    protected boolean shouldBind;
    /**
     * Milliseconds passed to ZMQ.poll on each loop pass.
     */
    protected int POLL_TIMEOUT = 100;
    /**
     * SEND_TIMEOUT and RECV_TIMEOUT appear in log text divided by 1000, so 1000 prints as 1.000000
     * seconds.
     */
    int SEND_TIMEOUT = 100;
    protected int RECV_TIMEOUT = 1000;
    /**
     * Compared with ZMQException.getErrorCode() in the subclass loops to pick log messages and
     * reconnect handling.
     */
    protected long EAGAIN = 11;
    protected long EHOSTUNREACH = 113;

    protected ConnectionInfo connectionInfo;

    public ZmqBaseService(String name) {
        super(name);
        connectionInfo = new ConnectionInfo(name);
    }

    /**
     * Override to perform Intent-related (and socket-type-dependent),
     * task inside the loop.
     */
    protected abstract void run()  throws InterruptedException, ZmqServiceException;

    protected abstract ZMQ.Socket createSocket();

    /**
     * Override to create message
     * @return bytes to send
     */
    protected abstract byte[] getDataToSend();

    /**
     * Override to perform operation with data received from ZMQ socket.
     * @param data The data received from ZMQ socket.
     * @throws MalformedDataException
     */
    protected abstract void onReceive(byte[] data) throws MalformedDataException;

    protected abstract int sendFlags();

    protected void onBind() {}

    protected void onConnect() {}

    @Override
    protected void onHandleIntent(Intent intent) {
        //block till interface is available
        try {
            // Rechecks the property every 100 ms; an interrupt ends the wait early, and the
            // service then carries on.
            while (!"1".equals(AndyProp.get(INTERFACE_AVAILABLE_PROPERTY))) {
                Thread.sleep(INTERFACE_WAITING_TIME);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Makes the first run() call connect before it polls.
        shouldBind = true;

        while(!shouldStop) {
            try {
                run();
            } catch (InterruptedException e) {
                Log.d(TAG, e.getMessage());
            } catch (ZmqServiceException e) {
                Log.d(TAG, e.getMessage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // run() returns when connect fails, on a reconnect request, or when it throws, so the
            // socket is closed before the next run() creates a new one.
            if(mZmqSocket != null)
                mZmqSocket.close();
        }
    }

    /**
     * Override if socket type requires send more-generic message structure.
     * @return False if message does not have data yet.
     */
    protected boolean hasDataToSend() { return true; }

    /**
     * Returns false and sets shouldStop on a ZMQException, so one failed connection attempt ends
     * the service loop after run() returns.
     */
    protected boolean connect(int events) {
        boolean connected = true;
        try {
            connect(connectionInfo);
            // Builds the single poll item from the new socket, so run() must call this before it
            // polls mPollItems.
            mPollItems = new ZMQ.PollItem[] {
                    new ZMQ.PollItem(mZmqSocket, events)
            };
            shouldBind = false;
        } catch (ZMQException e) {
            Log.w(TAG, "Unable to establish connection.", e);
            shouldStop = true;
            // Publishes the exception text to the per-service Error property.
            connectionInfo.setConnectionError(e.toString());
            connected = false;
        }
        return connected;
    }

    private void connect(ConnectionInfo connectionInfo) {
        switch (connectionInfo.getDirection()) {
            case INCOMING:
                mZmqSocket = createSocket();
                mZmqSocket.connect(connectionInfo.getAddress());
                onConnect();
                break;
            case OUTGOING:
                mZmqSocket = createSocket();
                if (connectionInfo.hasFixedPort()) {
                    mZmqSocket.bind(connectionInfo.getAddress());
                } else {
                    // Tries the port recorded by an earlier bind first; if that bind fails, a
                    // random port is bound on the same base address.
                    if (connectionInfo.hasPreviousPort()) {
                        try {
                            mZmqSocket.bind(connectionInfo.getAddress());
                            onBind();
                            // Leaves the switch here, so onBind runs only once on this path.
                            break;
                        } catch (ZMQException e) {
                            Log.d(TAG, "Unable to bind to previous port.", e);
                        }
                    }
                    // If the base address is B and the chosen port is 5555, the endpoint "B:5555"
                    // is published and 5555 becomes the previous port for the next reconnect.
                    int newPort = mZmqSocket.bindToRandomPort(connectionInfo.getBaseAddress());
                    String endpoint = connectionInfo.getBaseAddress() + ":" + newPort;
                    connectionInfo.setEndpoint(endpoint, newPort);
                }
                onBind();
                break;
            case UNDEFINED:
                // No socket is created; connect(int) handles this as a failed connection.
                Log.e(TAG, "Direction of connection is not set");
                throw new ZMQException("Direction of connection is not set", (int) ZMQ.Error.ENOTSOCK.getCode());
        }
    }

    private String getStringFromZmqByteArray(byte[] bytes) {
        // zmq c api returns null terminated string, java returns null characters at the end of byte array
        int i = bytes.length - 1;
        // Trims trailing zero bytes: {65, 66, 0, 0} stops at index 1 and gives a two-byte string,
        // while an all-zero array gives an empty string.
        while (i >= 0 && bytes[i] == 0)
        {
            --i;
        }

        return new String(Arrays.copyOf(bytes, i + 1));
    }
}
