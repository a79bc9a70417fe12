package com.opentok.media;

/**
 * Plays PCM samples that are pushed to it.
 */
public abstract class AudioRenderer {
    public abstract void configureInputFormat(int samplingRate, int channels, int bitsPerSamples);

    public abstract void offer(short[] pcm, int offsetInShorts, int sizeInShorts);
}
