/*
 * Exercises the push, request and reply service bases through small subclasses, each holding its
 * own ZContext, against peer sockets the test creates in a separate context. The Direction
 * property set before each start picks the side: with 0 the service binds, to a random port whose
 * endpoint it publishes or to the one under its Port property, and with 1 it connects to an
 * endpoint the test has published. Every started service is kept in a list so that tearDown can
 * flag each one to stop before the test's context closes. The services work on their own threads,
 * so the tests poll with await or rely on receive timeouts.
 */
package org.lorvetra.andy.zmqbaseservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.lorvetra.andy.AndyTestRunner.await;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.AndyProp;
import org.lorvetra.andy.AndyTestRunner;
import org.robolectric.Robolectric;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/** Each service here is a caller's subclass, talking to a ZeroMQ peer of the test's own. */
@RunWith(AndyTestRunner.class)
public class ZmqServicesTest {
    private static final String BASE = "tcp://127.0.0.1";

    private final ZContext context = new ZContext();
    private final List<ZmqBaseService> services = new ArrayList<>();

    /**
     * getDataToSend drains outbox one string at a time and returns null while it is empty; strings
     * added after the service has started are still delivered, as the outgoing test shows.
     */
    public static class Pusher extends ZmqPushService {
        private final ZContext zmq = new ZContext();
        final BlockingQueue<String> outbox = new LinkedBlockingQueue<>();

        public Pusher() { this("Pusher"); }
        /**
         * The name keys the service's properties under /Andy/Service/, so each subclass gets its
         * own Endpoint, Port and Error entries.
         */
        Pusher(String name) { super(name, name); }

        @Override protected ZMQ.Socket createSocket() { return zmq.createSocket(ZMQ.PUSH); }
        @Override protected int sendFlags() { return 0; }

        @Override protected byte[] getDataToSend() {
            String data = outbox.poll();
            return data == null ? null : data.getBytes();
        }
    }

    /**
     * These subclasses exist only to get distinct names, so that one test's Endpoint or Port
     * property cannot reach another service.
     */
    public static class IncomingPusher extends Pusher {
        public IncomingPusher() { super("IncomingPusher"); }
    }

    public static class FixedPortPusher extends Pusher {
        public FixedPortPusher() { super("FixedPortPusher"); }
    }

    /**
     * A DEALER socket plays the requester; the frames the test's ROUTER reads show an empty
     * delimiter frame sent ahead of each request, and the counter numbers each request so that
     * "request 2" proves a second send.
     */
    public static class Requester extends ZmqReqService {
        private final ZContext zmq = new ZContext();
        private int sent;
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        public Requester() { super("Requester", "Requester"); }

        @Override protected ZMQ.Socket createSocket() { return zmq.createSocket(ZMQ.DEALER); }
        @Override protected int sendFlags() { return 0; }
        @Override protected byte[] getDataToSend() { return ("request " + ++sent).getBytes(); }
        @Override protected void onReceive(byte[] data) { received.add(new String(data)); }
    }

    /**
     * The ROUTER is set to router mandatory, so a send to a peer that has gone fails instead of
     * being dropped, which the rebind test depends on.
     */
    public static class Replier extends ZmqRepService {
        private final ZContext zmq = new ZContext();
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        volatile boolean holdReply;
        volatile int binds;

        public Replier() { super("Replier", "Replier"); }

        @Override protected ZMQ.Socket createSocket() {
            ZMQ.Socket socket = zmq.createSocket(ZMQ.ROUTER);
            socket.setRouterMandatory(true);
            return socket;
        }
        /**
         * holdReply lets a test keep the reply back until the requester has left.
         */
        @Override protected boolean hasDataToSend() { return !holdReply; }
        /**
         * Counts the calls to onBind; the rebind test waits for the second one.
         */
        @Override protected void onBind() { binds++; }
        @Override protected int sendFlags() { return 0; }
        @Override protected byte[] getDataToSend() { return ("reply to " + received.peek()).getBytes(); }
        /**
         * Only the latest request is kept, so getDataToSend answers that one; peek leaves it in
         * the queue so tests can still see it.
         */
        @Override protected void onReceive(byte[] data) { received.clear(); received.add(new String(data)); }
    }

    @Before
    public void setUp() {
        AndyProp.set("/Andy/Interface/Available", "1");
        AndyProp.set("/Andy/Service/BaseEndpoint", BASE);
    }

    @After
    public void tearDown() {
        for (ZmqBaseService service : services) {
            service.shouldStop = true;
        }
        context.close();
    }

    private <T extends ZmqBaseService> T start(Class<T> serviceClass, String direction) {
        // Set immediately before each start, since one test may start services with different
        // directions.
        AndyProp.set("/Andy/Service/Direction", direction);
        T service = Robolectric.buildService(serviceClass).create().startCommand(0, 1).get();
        services.add(service);
        return service;
    }

    private ZMQ.Socket peer(int type) {
        ZMQ.Socket socket = context.createSocket(type);
        // With a five-second receive timeout, recv returns null instead of blocking forever, so a
        // missing frame fails the assertion.
        socket.setReceiveTimeOut(5000);
        return socket;
    }

    /** A peer bound to a random port, published as the endpoint that the named service connects to. */
    private ZMQ.Socket bound(int type, String serviceName) {
        ZMQ.Socket socket = peer(type);
        AndyProp.set("/Andy/Service/" + serviceName + "/Endpoint", BASE + ":" + socket.bindToRandomPort(BASE));
        return socket;
    }

    private static void assertFrames(ZMQ.Socket socket, String... frames) {
        for (String frame : frames) {
            assertEquals(frame, socket.recvStr());
        }
    }

    @Test
    public void outgoingBindsRandomPortAndPublishesEndpoint() throws Exception {
        Pusher pusher = start(Pusher.class, "0");
        // The service binds on its own thread, so the endpoint appears only after a while.
        await(() -> AndyProp.get("/Andy/Service/Pusher/Endpoint") != null);
        ZMQ.Socket pull = peer(ZMQ.PULL);
        pull.connect(AndyProp.get("/Andy/Service/Pusher/Endpoint"));

        pusher.outbox.add("one");
        pusher.outbox.add("two");
        assertFrames(pull, "one", "two");
    }

    @Test
    public void incomingConnectsToPublishedEndpoint() {
        ZMQ.Socket pull = bound(ZMQ.PULL, "IncomingPusher");

        start(IncomingPusher.class, "1").outbox.add("hello");
        assertFrames(pull, "hello");
    }

    @Test
    public void failedConnectionWritesErrorAndStops() throws Exception {
        // The test's PULL socket holds this port, so the service's bind to the Port value fails;
        // the test then expects shouldStop to be set and an Error property to be written.
        int port = peer(ZMQ.PULL).bindToRandomPort(BASE);
        AndyProp.set("/Andy/Service/FixedPortPusher/Port", String.valueOf(port));

        Pusher pusher = start(FixedPortPusher.class, "0");
        await(() -> pusher.shouldStop);
        await(() -> AndyProp.get("/Andy/Service/FixedPortPusher/Error") != null);

        // A direction other than 0 or 1 fails the same way.
        Pusher undirected = start(Pusher.class, "2");
        await(() -> undirected.shouldStop);
        await(() -> AndyProp.get("/Andy/Service/Pusher/Error") != null);
    }

    @Test
    public void reqSendsRequestsAndHandsRepliesOn() throws Exception {
        ZMQ.Socket router = bound(ZMQ.ROUTER, "Requester");
        Requester requester = start(Requester.class, "1");

        // A ROUTER puts the sender's identity frame first, then the empty delimiter and the data.
        byte[] identity = router.recv();
        assertFrames(router, "", "request 1");
        // A reply that lacks its data frame is passed over; the next one is taken.
        router.send(identity, ZMQ.SNDMORE);
        router.send("no delimiter");
        // Each reply starts with the identity frame so the ROUTER routes it back to the requester.
        router.send(identity, ZMQ.SNDMORE);
        router.sendMore("");
        router.send("reply 1");

        assertEquals("reply 1", requester.received.poll(5, TimeUnit.SECONDS));
        // The second request comes from the same identity, sent only after the reply was handed
        // on.
        assertArrayEquals(identity, router.recv());
        assertFrames(router, "", "request 2");
    }

    @Test
    public void repRepliesToRequester() {
        ZMQ.Socket req = bound(ZMQ.REQ, "Replier");
        start(Replier.class, "1");

        // The REQ socket adds and strips the empty delimiter itself, so only the data frame is
        // seen here.
        req.send("hello");
        assertFrames(req, "reply to hello");
    }

    @Test
    public void repAnswersAfterMalformedRequest() {
        ZMQ.Socket dealer = bound(ZMQ.DEALER, "Replier");
        start(Replier.class, "1");

        // This first message has no empty delimiter and is passed over; the next one is well
        // formed, and the reply echoes its delimiter back.
        dealer.send("no delimiter");
        dealer.sendMore("");
        dealer.send("hello");
        assertFrames(dealer, "", "reply to hello");
    }

    @Test
    public void repRebindsWhenRequesterLeavesBeforeReply() throws Exception {
        Replier replier = start(Replier.class, "0");
        replier.holdReply = true;
        // binds reaching 1 means the first socket is bound and its endpoint published.
        await(() -> replier.binds == 1);
        String endpoint = AndyProp.get("/Andy/Service/Replier/Endpoint");
        ZMQ.Socket dealer = peer(ZMQ.DEALER);
        dealer.connect(endpoint);
        // A second requester stays, so the socket is still writable when the first has left.
        peer(ZMQ.DEALER).connect(endpoint);
        dealer.sendMore("");
        dealer.send("hello");
        await(() -> !replier.received.isEmpty());

        // Destroying the dealer drops its connection, and the pause gives the ROUTER time to
        // notice before the reply is released.
        context.destroySocket(dealer);
        Thread.sleep(500);
        replier.holdReply = false;
        // The reply finds no peer, so the service builds and binds a fresh socket.
        await(() -> replier.binds == 2);
    }
}
