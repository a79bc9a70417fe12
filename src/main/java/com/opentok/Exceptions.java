package com.opentok;

/**
 * An error reported to a listener: its domain and code, such as "SessionErrorDomain AuthorizationFailure".
 */
public class Exceptions extends Exception {
    public Exceptions(String domain, String code) {
        super(domain + " " + code);
    }
}
