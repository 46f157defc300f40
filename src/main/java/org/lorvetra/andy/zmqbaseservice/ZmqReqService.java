/*
 * Drives the requesting side of a send-then-receive cycle. mSocketEvent starts at POLLOUT. Each
 * send is an empty delimiter frame followed by the data, and afterwards the service waits for a
 * two-frame reply whose first frame is discarded and whose second is passed to onReceive. A
 * vanished peer or a quiet period longer than REPLY_TIMEOUT returns the cycle to POLLOUT and sets
 * shouldBind.
 */
package org.lorvetra.andy.zmqbaseservice;

import android.os.SystemClock;
import android.util.Log;

import org.lorvetra.andy.zmqbaseservice.exception.MalformedMultipartMessageException;
import org.lorvetra.andy.zmqbaseservice.exception.ZmqServiceException;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public abstract class ZmqReqService extends ZmqBaseService {

    /**
     * A field, so the position in the send/receive cycle survives across run() calls and
     * reconnects.
     */
    private int mSocketEvent;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread and to look up the connection properties.
     * @param tag Log tag.
     */
    public ZmqReqService(String name, String tag) {
        super(name);
        TAG = tag;
        // Starts by sending, since a request must go out before any reply is read.
        mSocketEvent = ZMQ.Poller.POLLOUT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void run() throws InterruptedException, ZmqServiceException {
        if (shouldBind) {
            // Both events are registered, because the loop alternates between sending and reading
            // on one poll item.
            if (!connect(ZMQ.Poller.POLLOUT | ZMQ.Poller.POLLIN)) {
                return;
            }
        }

        final long REPLY_TIMEOUT = 10000;
        // Updated only when a reply arrives, so the timeout counts from the last reply; starting
        // at 0, it trips on the first empty poll once uptime is past 10000 ms.
        long receivedAt = 0;

        while (!shouldStop) {
            if (ZMQ.poll(mPollItems, POLL_TIMEOUT) > 0) {
                if (mSocketEvent == ZMQ.Poller.POLLIN && mPollItems[0].isReadable()) {
                    try {
                        // Part one: leading frame, discarded
                        mZmqSocket.recv();
                        // A single-frame reply throws here, keeps POLLIN and is only logged by the
                        // handler below.
                        if (!mZmqSocket.hasReceiveMore()) {
                            throw new MalformedMultipartMessageException("Missing data in message.");
                        }

                        // Part two: data
                        byte[] data = mZmqSocket.recv();
                        onReceive(data);
                        // A complete reply lets the next request be sent.
                        mSocketEvent = ZMQ.Poller.POLLOUT;
                        receivedAt = SystemClock.uptimeMillis();
                    } catch (ZMQException e) {
                        if (e.getErrorCode() == EAGAIN) {
                            Log.d(TAG, String.format("Unable to receive data within %f seconds.", RECV_TIMEOUT/(float)1000));
                        }
                    } catch (ZmqServiceException e) {
                        // A malformed message is logged; the loop goes on with the same socket.
                        Log.d(TAG, e.getMessage());
                    }
                } else if (mSocketEvent == ZMQ.Poller.POLLOUT) {
                    if (mPollItems[0].isWritable()) {
                        // When hasDataToSend returns false, the service stays in POLLOUT and asks
                        // again on the next writable poll.
                        if (hasDataToSend()) {
                            byte []data = getDataToSend();
                            if (data != null && data.length > 0) {
                                try {
                                    // Part one: empty delimiter
                                    mZmqSocket.send(new byte[] {}, sendFlags() | ZMQ.SNDMORE);
                                    // Part two: data
                                    mZmqSocket.send(data, sendFlags());
                                    // Set only after both frames are sent; an EAGAIN leaves
                                    // POLLOUT, so getDataToSend is called again on a later pass.
                                    mSocketEvent = ZMQ.Poller.POLLIN;
                                } catch (ZMQException e) {
                                    if (e.getErrorCode() == EAGAIN) {
                                        Log.d(TAG, String.format("Unable to send data within %f seconds", SEND_TIMEOUT/(float)1000), e);
                                    } else if (e.getErrorCode() == EHOSTUNREACH) {
                                        Log.d(TAG, "Unable to send data: client disconnected.", e);
                                        // Keeps POLLOUT so that the new socket starts by resending
                                        // a request.
                                        mSocketEvent = ZMQ.Poller.POLLOUT;
                                        shouldBind = true;
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        Thread.sleep(100);
                    }
                } else {
                    Thread.sleep(100);
                }
            } else {
                // Reached only when poll reports nothing within POLL_TIMEOUT; shouldBind is read
                // only when run() next starts, so this loop keeps the current socket.
                if (SystemClock.uptimeMillis() - receivedAt > REPLY_TIMEOUT) {
                    mSocketEvent = ZMQ.Poller.POLLOUT;
                    shouldBind = true;
                }
            }
        }
    }
}
