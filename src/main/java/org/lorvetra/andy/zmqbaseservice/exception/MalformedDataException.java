package org.lorvetra.andy.zmqbaseservice.exception;

/**
 * The data of a message does not parse.
 */
public class MalformedDataException extends ZmqServiceException {
    /**
     * Checked exception; a catch of ZmqServiceException also takes this one.
     */
    public MalformedDataException(String message) {
        super(message);
    }
}
