package com.opentok.media;

/**
 * A codec whose decoder output a renderer polls.
 *
 * @param <D> the type of the decoded data
 */
public interface Codec<A, B, C, D> {
    /**
     * @return the next decoded data, or null when there is none yet
     */
    D pollDecoder();
}
