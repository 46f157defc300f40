/*
 * Sends the bytes from getDataToSend each time the polled socket reports it is writable. run()
 * connects with POLLOUT when shouldBind is set, then loops until shouldStop. A vanished peer makes
 * it set shouldBind and return, so the base loop closes the socket and the next run() connects
 * again. Sends that time out are logged and retried on later passes.
 */
package org.lorvetra.andy.zmqbaseservice;

import android.util.Log;

import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.lorvetra.andy.zmqbaseservice.exception.ZmqServiceException;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public abstract class ZmqPushService extends ZmqBaseService {

    public ZmqPushService(String name, String tag) {
        super(name);
        TAG = tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected void run() throws InterruptedException, ZmqServiceException {
        if (shouldBind) {
            if (!connect(ZMQ.Poller.POLLOUT)) {
                return;
            }
        }

        while (!shouldStop) {
            if (ZMQ.poll(mPollItems, POLL_TIMEOUT) > 0) {
                if (mPollItems[0].isWritable()) {
                    byte []data = getDataToSend();
                    // Null or empty data is skipped without sending, and the loop polls again.
                    if (data != null && data.length > 0) {
                        try {
                            mZmqSocket.send(data, sendFlags());
                        } catch (ZMQException e) {
                            if (e.getErrorCode() == EAGAIN) {
                                // The loop goes on with the same socket, and the next writable
                                // poll calls getDataToSend again.
                                Log.d(TAG, String.format("Unable to send data within %f seconds", SEND_TIMEOUT/(float)1000), e);
                            } else if (e.getErrorCode() == EHOSTUNREACH) {
                                Log.d(TAG, "Unable to send data: client disconnected.");
                                // Returns so the socket is closed and the next run() reconnects.
                                shouldBind = true;
                                return;
                            }
                        }
                    }
                }
            } else {
                // Runs only when poll reports no event within POLL_TIMEOUT.
                Thread.sleep(100);
            }
        }
    }

    /**
     * Not needed while sending messages.
     * @param data
     */
    @Override
    protected void onReceive(byte []data) throws MalformedDataException { }
}
