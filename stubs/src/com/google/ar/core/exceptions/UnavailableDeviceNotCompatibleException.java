// Stand-in for ARCore's UnavailableDeviceNotCompatibleException (com.google.ar:core, not served).
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends UnavailableException {
    public UnavailableDeviceNotCompatibleException() {
        super("This device does not support ARCore.");
    }
}
