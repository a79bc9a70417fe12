/*
 * Runs two Robolectric clients, A and B, on one session of a StandInServer: before each test A
 * publishes camera 0, and B subscribes to the stream it is told about. Video is counted by a fake
 * surface holder's posts and audio by a shadowed AudioTrack write, and arrives checks whether a
 * count grows. The tests cover media reaching B until A unpublishes, the publish toggles with the
 * camera swap, and media-server failures.
 */
package com.opentok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.opentok.example.RunExample;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PublishTest.CountingAudioTrack.class)
public class PublishTest {
    /**
     * Static because Robolectric creates the shadow, which cannot reach the test instance; it is
     * never reset, so tests only compare increases.
     */
    private static final AtomicInteger audioWrites = new AtomicInteger();
    private final AtomicInteger videoFrames = new AtomicInteger();
    private StandInServer server;
    private Client a;
    private Client b;
    private Camera camera;
    private Publisher publisher;

    /** Counts the PCM that reaches an AudioTrack. */
    @Implements(AudioTrack.class)
    public static class CountingAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
            audioWrites.incrementAndGet();
            return sizeInShorts;
        }
    }

    @Before
    public void publish() throws Exception {
        server = new StandInServer("key", 0);
        // Set before any client connects, since SessionInfo reads this property on every request.
        System.setProperty("com.opentok.api.url", server.getApiUrl());
        // Two cameras are needed for swapCamera to go from 0 to 1 and back.
        RunExample.registerDevices();
        a = Client.connect("token", "key");
        b = Client.connect("token", "key");
        // Both are awaited before A publishes, since createPublisher reads the session's media
        // server.
        a.await("onSessionConnected");
        b.await("onSessionConnected");
        camera = Camera.open(0);
        publisher = a.session.createPublisher(camera, 0, new SurfaceView(a).getHolder());
        publisher.setListener(a);
        publisher.connect();
        a.await("onPublisherStreamingStarted");
    }

    /** B's subscriber to A's stream, drawing on a view that counts the frames drawn. */
    private Subscriber subscribe() throws InterruptedException {
        Stream stream = b.await("onSessionDidReceiveStream");
        assertEquals(publisher.getStreamId(), stream.getStreamId());
        SurfaceView view = new SurfaceView(b) {
            // lockCanvas must return a canvas, or drawVideo returns before posting and no frame is
            // counted.
            private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Canvas lockCanvas() {
                    return new Canvas();
                }

                @Override
                public void unlockCanvasAndPost(Canvas canvas) {
                    videoFrames.incrementAndGet();
                }
            };

            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        Subscriber subscriber = b.session.createSubscriber(view, stream);
        subscriber.setListener(b);
        subscriber.connect();
        assertSame(subscriber, b.await("onSubscriberConnected"));
        return subscriber;
    }

    /** Whether more arrives within a second, once what was on its way has arrived. */
    private static boolean arrives(AtomicInteger count, Runnable send) throws InterruptedException {
        // The pause lets frames already on their way arrive so that before includes them; then up
        // to 20 tries 50 ms apart give about one second.
        Thread.sleep(300);
        int before = count.get();
        for (int i = 0; i < 20 && count.get() == before; i++) {
            send.run();
            Thread.sleep(50);
        }
        return count.get() > before;
    }

    private boolean videoArrives() throws InterruptedException {
        // Each send is one 3-byte frame, drawn as the grey of its first byte.
        return arrives(videoFrames, () -> shadowOf(camera).invokePreviewCallback(new byte[] {1, 2, 3}));
    }

    private boolean audioArrives() throws InterruptedException {
        // Nothing to send: the microphone thread keeps pushing PCM on its own.
        return arrives(audioWrites, () -> { });
    }

    @Test
    public void publishesCameraAndMicrophoneToSubscriberUntilUnpublished() throws Exception {
        Subscriber subscriber = subscribe();
        assertTrue(videoArrives());
        assertTrue(audioArrives());
        publisher.disconnect();
        a.await("onPublisherDisconnected");
        // B learns of the end through the session's streamRemoved message, matched to A's stream
        // id.
        assertEquals(publisher.getStreamId(), b.<Stream>await("onSessionDidDropStream").getStreamId());
        subscriber.disconnect();
        server.stop();
    }

    @Test
    public void publisherControlsStopAndResumeMediaAndSwapCamera() throws Exception {
        subscribe();
        publisher.setPublishVideo(false);
        publisher.setPublishAudio(false);
        // The toggles only stop sending, so turning them back on below needs no reconnect.
        assertFalse(videoArrives());
        assertFalse(audioArrives());
        publisher.setPublishVideo(true);
        publisher.setPublishAudio(true);
        assertTrue(videoArrives());
        assertTrue(audioArrives());
        // With two cameras the first swap opens camera 1 and returns 1, releasing the camera
        // opened in publish; the second wraps back to 0.
        assertEquals(1, publisher.swapCamera());
        a.await("onPublisherDidSwapCamera");
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, publisher.swapCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        a.session.disconnect();
        server.stop();
    }

    @Test
    public void reportsMediaServerFailures() throws Exception {
        long start = System.currentTimeMillis();
        // The id matches no published stream and the stream is dated 3000 ms back; the check below
        // expects the failure within 2 s.
        Subscriber subscriber = b.session.createSubscriber(new SurfaceView(b), new Stream("unknown", start - 3000));
        subscriber.setListener(b);
        subscriber.connect();
        assertEquals("SubscriberErrorCode FailedToConnect", b.await("onSubscriberFailed"));
        assertTrue("a stream 3 s old is not waited for", System.currentTimeMillis() - start < 2000);
        server.stop();
        // With the server stopped the driver cannot connect, and the test expects both failure
        // overloads, no-argument first.
        Publisher unreachable = a.session.createPublisher(camera, 0, new SurfaceView(a).getHolder());
        unreachable.setListener(a);
        unreachable.connect();
        a.await("onPublisherFailed");
        a.await("onPublisherFailed(Exception)");
    }
}
