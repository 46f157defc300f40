package org.lorvetra.andy.zmqbaseservice;

import android.util.Log;

import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.lorvetra.andy.zmqbaseservice.exception.ZmqServiceException;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Retrieves messages from ZMQ_PUSH socket.
 */
public abstract class ZmqPullService extends ZmqBaseService {
    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread and to look up the connection properties.
     * @param tag Log tag.
     */
    public ZmqPullService(String name, String tag) {
        super(name);
        TAG = tag;
    }

    /**
     * Retrieves messages from ZMQ_PUSH socket.
     * @throws InterruptedException
     * @throws ZmqServiceException
     */
    @Override
    protected void run() throws InterruptedException, ZmqServiceException {
        if (shouldBind) {
            // Connect failure sets shouldStop, so returning here ends the outer loop too.
            if (!connect(ZMQ.Poller.POLLIN)) {
                return;
            }
        }

        while (!shouldStop) {
            // A poll timeout just polls again; there is no reconnect timer for pull.
            if (ZMQ.poll(mPollItems, POLL_TIMEOUT) > 0) {
                if (mPollItems[0].isReadable()) {
                    try {
                        onReceive(mZmqSocket.recv());
                    } catch (ZMQException e) {
                        if (e.getErrorCode() == EAGAIN) {
                            Log.d(TAG, String.format("Unable to receive data within %f seconds.", RECV_TIMEOUT/(float)1000), e);
                        }
                        // Errors other than EAGAIN are dropped silently and the loop keeps
                        // polling.
                        continue;
                    } catch (MalformedDataException e) {
                        // A message that does not parse is logged; polling goes on with the same
                        // socket.
                        Log.d(TAG, e.getMessage());
                    }
                } else {
                    // Reached when poll reports an event that is not readable, avoiding a busy
                    // spin.
                    Thread.sleep(100);
                }
            }
        }
    }

    @Override
    protected final int sendFlags() {
        return 0;
    }

    @Override
    protected byte[] getDataToSend() {
        return new byte[] {};
    }
}
