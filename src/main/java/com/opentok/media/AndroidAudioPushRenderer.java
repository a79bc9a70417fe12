package com.opentok.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidAudioPushRenderer extends AudioRenderer {
    /**
     * A single worker thread, so render runs never overlap and only this thread writes to the
     * track.
     */
    private ScheduledExecutorService renderThread = Executors.newScheduledThreadPool(1, renderThreadFactory);
    private ScheduledFuture<?> renderTask;
    private Renderer renderer;

    private ConcurrentLinkedQueue<AudioSample> sampleBuffer;
    private volatile AudioTrack track;
    private int minSize;

    private static class AudioSample {
        public short[] data;
        public int offset;
        public int length;
    }

    public AndroidAudioPushRenderer() {
        sampleBuffer = new ConcurrentLinkedQueue<AudioSample>();
        // One Renderer instance is reused by every start() call.
        renderer = new Renderer();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();

        renderThread.shutdownNow();
    }

    /**
     * Start the audio rendering process.
     */
    public void start() {
        // Drops samples left from an earlier start, so playback resumes with fresh data only.
        sampleBuffer.clear();
        // Runs again 1 µs after each run ends; the blocking write is what paces the loop.
        renderTask = renderThread.scheduleWithFixedDelay(renderer, 1, 1, TimeUnit.MICROSECONDS);
    }

    /**
     * Stop the audio rendering process.
     */
    public void stop() {
        // Null until start() is called. Cancelling with interrupt leaves the executor alive, so a
        // later start() can reschedule.
        if (renderTask != null)
            renderTask.cancel(true);
        // Stopped on the render thread, so a write in progress can't start the track again.
        renderThread.execute(new Runnable() {
            public void run() {
                if (track != null)
                    track.stop();
            }
        });
    }

    /**
     * Configures the input format for the audio renderer's input data.
     *
     * @param samplingRate sampling rate or frequency
     * @param channels num of channels
     * @param bitsPerSamples num of bits in each sample
     */
    @Override
    public void configureInputFormat(int samplingRate, int channels, int bitsPerSamples) {
        assert bitsPerSamples == 8 || bitsPerSamples == 16;

        // Android supports two values for channel configuration. Maybe it
        // just supports mono or stereo
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        // Any channel count other than 2 plays as mono.
        if (channels == 2)
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;

        // Stays 16-bit for any other bit depth when assertions are off.
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        if (bitsPerSamples == 8)
            audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        else if (bitsPerSamples == 16)
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        if (track != null)
            track.release();
        // The track buffer is exactly the smallest size the platform reports for this rate, layout
        // and encoding.
        minSize = AudioTrack.getMinBufferSize(samplingRate, channelConfig, audioFormat);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, samplingRate,
                channelConfig, audioFormat, minSize, AudioTrack.MODE_STREAM);
    }

    /**
     * Offers PCM data for rendering. The audio sample thread offers PCM samples to be rendered
     * into the sample queue. The AudioTrack write() method writes the samples into the
     * AudioTrack buffer.
     *
     * @param pcm the PCM samples in an array
     * @param offsetInShorts non-zero if the PCM samples are not in the beginning of buffer
     * @param sizeInShorts the number of PCM samples in the array
     */
    @Override
    public void offer(short[] pcm, int offsetInShorts, int sizeInShorts) {
        // Samples offered before start() or after stop() are dropped, because a cancelled task
        // reports itself done.
        if (renderTask == null || renderTask.isDone())
            return;

        // Offer this sample to the rendering queue.
        AudioSample sample = new AudioSample();
        // The array is kept by reference, not copied, so the caller must leave it unchanged until
        // the render thread has written it.
        sample.data = pcm;
        sample.offset = offsetInShorts;
        sample.length = sizeInShorts;

        sampleBuffer.offer(sample);
    }

    // The render thread identifier.
    private static AtomicInteger renderThreadIdentifier = new AtomicInteger();

    // ThreadFactory for creating the render thread.
    private static ThreadFactory renderThreadFactory = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            return new Thread(r, "opentok-audio-render-"
                    + renderThreadIdentifier.getAndIncrement());
        }
    };

    // The implementation of the executor's render task that renders a sample from the playback
    // sample queue by writing each sample to be rendered into the AudioTrack buffer. The
    // AudioTrack write() method will block until all data has been written to the output
    // streaming buffer. Once started, the AudioTrack plays whatever's in its buffer. Note that
    // track.write() is a synchronous call, so we should disallow access to the buffer
    // from any other method to avoid deadlocks or concurrency issues.

    private class Renderer implements Runnable {
        @Override
        public void run() {
            // Exceptions are caught inside run() because one escaping would end the fixed-delay
            // schedule.
            try {
                AudioSample sample = sampleBuffer.poll();
                if (sample != null) {
                    // Offset and length count shorts, exactly as passed to offer().
                    track.write(sample.data, sample.offset, sample.length);
                    // Playback starts only after data has been written, so the track never begins
                    // on an empty buffer.
                    if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                        track.play();
                }
            } catch (Exception e) {
                // Just continue.
                e.printStackTrace();
            }
        }
    }
}
