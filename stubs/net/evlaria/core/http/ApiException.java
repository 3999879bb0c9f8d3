// Stand-in for the EvlaRia core plug-in: an HTTP error answer of the EvlaRia service.
package net.evlaria.core.http;

public class ApiException extends RuntimeException {
    private final int status;

    public ApiException(int status) {
        super("HTTP " + status);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
