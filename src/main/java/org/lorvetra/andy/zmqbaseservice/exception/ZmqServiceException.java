package org.lorvetra.andy.zmqbaseservice.exception;

/**
 * A message or connection the service cannot handle; run() reports it to the worker loop.
 */
public class ZmqServiceException extends Exception {
    /**
     * Checked exception, so every thrower must declare or catch it.
     */
    public ZmqServiceException(String message) {
        super(message);
    }
}
