package org.lorvetra.andy.zmqbaseservice.exception;

/**
 * A multipart message lacks one of its frames.
 */
public class MalformedMultipartMessageException extends ZmqServiceException {
    /**
     * Checked exception; a catch of ZmqServiceException also takes this one.
     */
    public MalformedMultipartMessageException(String message) {
        super(message);
    }
}
