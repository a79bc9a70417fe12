package com.opentok.api;

import java.io.IOException;
import java.util.Properties;

/**
 * What the API server grants a token, as keys and values.
 */
public class TokenCapabilities extends Properties {
    public static TokenCapabilities fetch(String token) throws IOException {
        TokenCapabilities capabilities = new TokenCapabilities();
        SessionInfo.load("/token", token, capabilities);
        return capabilities;
    }
}
