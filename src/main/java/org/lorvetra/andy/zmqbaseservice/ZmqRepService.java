/*
 * Answers requests with a receive-then-reply cycle over three-frame messages: identity, empty
 * delimiter, data. mSocketEvent holds which half of the cycle is expected, starting with POLLIN. A
 * complete receive passes the data to onReceive and switches to POLLOUT. A complete send switches
 * back to POLLIN. The last received identity is kept and used to address the reply. A vanished
 * peer or a long quiet period sets shouldBind so that a new socket is connected. Both poll events
 * are registered, but only the expected one is acted on.
 */
package org.lorvetra.andy.zmqbaseservice;

import android.os.SystemClock;
import android.util.Log;

import org.lorvetra.andy.zmqbaseservice.exception.MalformedMultipartMessageException;
import org.lorvetra.andy.zmqbaseservice.exception.ZmqServiceException;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public abstract class ZmqRepService extends ZmqBaseService {

    /**
     * A field, so the expected event survives across run() calls and reconnects unless one of the
     * reset paths sets it.
     */
    private int mSocketEvent;
    /**
     * Holds the identity from the last complete or partial receive and is never cleared, so a
     * later reply without a new request goes to the same peer.
     */
    private byte[] mIdentity;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread and to look up the connection properties.
     * @param tag Log tag.
     */
    public ZmqRepService(String name, String tag) {
        super(name);
        TAG = tag;
        mSocketEvent = ZMQ.Poller.POLLIN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void run() throws InterruptedException, ZmqServiceException {
        if (shouldBind) {
            // Registers both events, because the loop switches between reading and writing on the
            // same poll item.
            if (!connect(ZMQ.Poller.POLLOUT | ZMQ.Poller.POLLIN)) {
                return;
            }
        }

        final long REPLY_TIMEOUT = 10000;
        // Starting at 0 means that, with an uptime of 50000 ms, the first empty poll already
        // exceeds REPLY_TIMEOUT.
        long receivedAt = 0;

        while (!shouldStop) {
            if (ZMQ.poll(mPollItems, POLL_TIMEOUT) > 0) {
                // Readiness for the event not currently expected goes to the sleep branch below.
                if (mSocketEvent == ZMQ.Poller.POLLIN && mPollItems[0].isReadable()) {
                    try {
                        // Part one: identity of the peer
                        mIdentity = mZmqSocket.recv();
                        // A malformed message raises MalformedMultipartMessageException, which is
                        // logged below.
                        if (!mZmqSocket.hasReceiveMore()) {
                            throw new MalformedMultipartMessageException("Missing empty delimiter between identifier and data.");
                        }

                        // Part two: empty delimiter
                        mZmqSocket.recv();
                        if (!mZmqSocket.hasReceiveMore()) {
                            throw new MalformedMultipartMessageException("Missing data in message.");
                        }
                        // Part three: data
                        byte[] data = mZmqSocket.recv();
                        onReceive(data);
                        // The switch happens only after all three frames are read and onReceive
                        // returns; a malformed message keeps the service waiting for input.
                        mSocketEvent = ZMQ.Poller.POLLOUT;
                        receivedAt = SystemClock.uptimeMillis();
                    } catch (ZMQException e) {
                        // Only timeouts are logged; other error codes are dropped quietly, and the
                        // expected event stays POLLIN.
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
                                    // Part one: identity of the peer, or the socket's own if none was received
                                    if (mIdentity != null) {
                                        // SNDMORE on the first two frames keeps the three parts in
                                        // one message; only the data frame uses plain sendFlags().
                                        mZmqSocket.send(mIdentity, sendFlags() | ZMQ.SNDMORE);
                                    } else {
                                        mZmqSocket.send(mZmqSocket.getIdentity(), sendFlags() | ZMQ.SNDMORE);
                                    }
                                    // Part two: empty delimiter
                                    mZmqSocket.send(new byte[] {}, sendFlags() | ZMQ.SNDMORE);
                                    // Part three: data
                                    mZmqSocket.send(data, sendFlags());
                                    // Set only after all three frames are sent; an EAGAIN leaves
                                    // POLLOUT, so the reply is built and sent again later.
                                    mSocketEvent = ZMQ.Poller.POLLIN;
                                } catch (ZMQException e) {
                                    if (e.getErrorCode() == EAGAIN) {
                                        Log.d(TAG, String.format("Unable to send data within %f seconds", SEND_TIMEOUT/(float)1000), e);
                                    } else if (e.getErrorCode() == EHOSTUNREACH) {
                                        Log.d(TAG, "Unable to send data: client disconnected.");
                                        // Resets to POLLIN so that the next socket starts by
                                        // waiting for a request.
                                        mSocketEvent = ZMQ.Poller.POLLIN;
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
                // Reached only when poll reports nothing within POLL_TIMEOUT; after 10000 ms with
                // no received message, the cycle resets to POLLIN. shouldBind is read only when
                // run() starts, so this loop keeps using the current socket.
                if (SystemClock.uptimeMillis() - receivedAt > REPLY_TIMEOUT) {
                    mSocketEvent = ZMQ.Poller.POLLIN;
                    shouldBind = true;
                }
            }
        }
    }
}
