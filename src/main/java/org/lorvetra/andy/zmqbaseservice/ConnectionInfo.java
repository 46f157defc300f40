/*
 * Turns the per-service AndyProp settings into a connection target and publishes results back to
 * AndyProp. The constructor reads the direction once and fixes which fields matter: OUTGOING uses
 * the base endpoint plus a fixed or previously bound port, while INCOMING uses a full endpoint
 * string. setEndpoint records the port that getAddress falls back on when no fixed port is set.
 */
package org.lorvetra.andy.zmqbaseservice;

import org.lorvetra.andy.AndyProp;

public class ConnectionInfo {
    private static final String BASE_ENDPOINT_PROPERTY = "/Andy/Service/BaseEndpoint";
    private static final String DIRECTION_PROPERTY = "/Andy/Service/Direction";

    /**
     * Set only in the constructor, so the direction cannot change for the life of the object.
     */
    private Direction mDirection;
    private String mAddress;
    /**
     * -1 means no fixed port; hasFixedPort accepts only values above zero, so a configured "0"
     * also counts as none.
     */
    private int mFixedPort = -1;
    /**
     * Starts at -1 and becomes positive only through setEndpoint.
     */
    private int mPreviousPort = -1;

    private String mServiceName;

    public ConnectionInfo(String serviceName) {
        mServiceName = serviceName;
        // "0" maps to OUTGOING and "1" to INCOMING; any other value, including a missing property,
        // leaves the direction UNDEFINED.
        String direction = AndyProp.get(DIRECTION_PROPERTY);
        if ("0".equals(direction)) {
            /*
            Outgoing connection - client is the server (listener). It binds either to the
            configured fixed port or to a random port on the base endpoint.
             */
            mDirection = Direction.OUTGOING;
            mAddress = AndyProp.get(BASE_ENDPOINT_PROPERTY);
            String port = AndyProp.get("/Andy/Service/" + serviceName + "/Port");
            if (port != null && !port.isEmpty()) {
                // A non-numeric Port property makes parseInt throw NumberFormatException out of
                // this constructor.
                mFixedPort = Integer.parseInt(port);
            }
        } else if ("1".equals(direction)) {
            /*
            Incoming connection - client is client (connects to existing listener). No port
            handling is needed, the configured endpoint is used as is.
             */
            mDirection = Direction.INCOMING;
            mAddress = AndyProp.get("/Andy/Service/" + serviceName + "/Endpoint");
        } else {
            mDirection = Direction.UNDEFINED;
        }
    }

    public Direction getDirection() {
        return mDirection;
    }

    public String getAddress() {
        String address;
        switch (mDirection) {
            case OUTGOING:
                // With base address B, no fixed port and a previous port of 5555, the result is
                // "B:5555"; if neither port is set, -1 is used as the port.
                address = String.format("%s:%d", mAddress, hasFixedPort() ? mFixedPort : mPreviousPort);
                break;
            case INCOMING:
                address = mAddress;
                break;
            default:
                address = null;
        }
        return address;
    }

    public String getBaseAddress() {
        return mDirection == Direction.OUTGOING
                ? mAddress
                : null;
    }

    public boolean hasFixedPort() {
        return mFixedPort > 0;
    }

    public boolean hasPreviousPort() {
        return mPreviousPort > 0;
    }

    /**
     * Writes the same per-service Endpoint key that the INCOMING branch of the constructor reads.
     */
    public void setEndpoint(String endpoint, int port) {
        String property = "/Andy/Service/" + mServiceName + "/Endpoint";
        mPreviousPort = port;
        AndyProp.set(property, endpoint);
    }

    public void setConnectionError(String errorMessage) {
        String property = "/Andy/Service/" + mServiceName + "/Error";
        AndyProp.set(property, errorMessage);
    }

    enum Direction {
        OUTGOING,
        INCOMING,
        UNDEFINED
    }
}
