package net.evlaria.bridge.payload;

/** A build file that cannot be used: bad JSON, bad shape, or over a limit. */
public class PayloadException extends Exception {

    /**
     * Players see the message, so keep it short and free of class names.
     */
    public PayloadException(String message) {
        super(message);
    }
}
