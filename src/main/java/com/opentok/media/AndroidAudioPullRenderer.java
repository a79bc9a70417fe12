package com.opentok.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidAudioPullRenderer {
    /**
     * A single worker thread, so render runs never overlap and only this thread writes to the
     * track.
     */
    private ScheduledExecutorService renderThread = Executors.newScheduledThreadPool(1, renderThreadFactory);
    private ScheduledFuture<?> renderTask;
    private Renderer renderer;

    private volatile Codec<?, ?, ?, short[]> queue;
    private volatile AudioTrack track;
    private int minSize;

    @Override
    public void finalize() throws Throwable {
        super.finalize();

        renderThread.shutdownNow();
    }

    /**
     * Start the audio rendering process.
     */
    public void start() {
        renderer = new Renderer();
        // Runs again 1 ns after each run ends, so the queue is polled almost continuously and the
        // blocking write paces the loop.
        renderTask = renderThread.scheduleWithFixedDelay(renderer, 1, 1, TimeUnit.NANOSECONDS);
    }

    /**
     * Stop the audio rendering process.
     */
    public void stop() {
        // Null until start() is called. Cancelling with interrupt leaves the executor alive, so a
        // later start() can schedule a new task.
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
     */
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
     * Registers audio sample queue for rendering. A render loop takes data out of this queue for rendering.
     *
     * @param queue supplies data for rendering
     */
    public void setSampleBufferQueue(Codec<?, ?, ?, short[]> queue) {
        this.queue = queue;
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
            try {
                // Until a queue is set, each run writes nothing.
                short[] sample = null;
                if (queue != null)
                    sample = queue.pollDecoder();

                if (sample != null) {
                    track.write(sample, 0, sample.length);

                    // Playback starts only after data has been written, so the track never begins
                    // on an empty buffer.
                    if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                        track.play();
                }
            } catch (Exception e) {
                // Catching here keeps the fixed-delay task scheduled, since an exception escaping
                // run() would cancel all later runs.
                e.printStackTrace();
            }
        }
    }
}
