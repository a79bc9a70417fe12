/*
 * Checks under Robolectric that the push renderer leaves its sample queue empty for PCM offered
 * before start and after stop, and gets its AudioTrack playing in between. The pull renderer is
 * fed from a one-buffer codec and must drain it and reach playing state. The private fields
 * sampleBuffer and track are read by reflection, so renaming them breaks these tests.
 */
package com.opentok.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRendererTest {

    @Test
    public void pushRendererPlaysOfferedPcmOnlyWhileStarted() throws InterruptedException {
        AndroidAudioPushRenderer renderer = new AndroidAudioPushRenderer();
        Queue<?> queued = ReflectionHelpers.getField(renderer, "sampleBuffer");
        renderer.configureInputFormat(8000, 1, 16);
        renderer.offer(new short[160], 0, 160);
        assertTrue(queued.isEmpty());
        renderer.start();
        renderer.offer(new short[160], 0, 160);
        awaitPlaying(ReflectionHelpers.getField(renderer, "track"));
        renderer.stop();
        renderer.offer(new short[160], 0, 160);
        assertTrue(queued.isEmpty());
    }

    @Test
    public void pullRendererPlaysPcmPolledFromTheCodec() throws InterruptedException {
        AndroidAudioPullRenderer renderer = new AndroidAudioPullRenderer();
        renderer.configureInputFormat(8000, 1, 16);
        ConcurrentLinkedQueue<short[]> decoded = new ConcurrentLinkedQueue<>();
        decoded.add(new short[160]);
        // decoded::poll gives the one queued buffer and then null.
        Codec<Void, Void, Void, short[]> codec = decoded::poll;
        renderer.setSampleBufferQueue(codec);
        renderer.start();
        awaitPlaying(ReflectionHelpers.getField(renderer, "track"));
        renderer.stop();
        assertTrue(decoded.isEmpty());
    }

    private static void awaitPlaying(AudioTrack track) throws InterruptedException {
        // Up to 50 checks, 100 ms apart (about five seconds), before the final assertion fails the
        // test.
        for (int i = 0; i < 50 && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING; i++)
            Thread.sleep(100);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
    }
}
