/*
 * Plays through an RtspClientDriver in PLAY mode: the driver calls onStreamStarted once the media
 * server accepts, then hands each received frame to onFrame from its receive thread. Audio frames
 * are read as little-endian 16-bit PCM for the renderer, and every other channel is drawn as
 * video.
 */
package com.opentok.impl;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.opentok.Stream;
import com.opentok.Subscriber;
import com.opentok.media.AndroidAudioPushRenderer;
import com.opentok.rtsp.RtspClientDriver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays a stream from the media server: its audio through an {@link AndroidAudioPushRenderer},
 * its video frames on the view's holder.
 */
public class SubscriberImpl extends Subscriber implements RtspClientDriver.Listener {
    private final AndroidAudioPushRenderer audioRenderer = new AndroidAudioPushRenderer();
    private volatile boolean connected;

    public SubscriberImpl(SessionImpl session, String mediaServer, SurfaceView subscriberView, Stream stream) {
        super(subscriberView, stream);
        this.session = session;
        this.rtspClientDriver = new RtspClientDriver(mediaServer, stream, false, this);
    }

    @Override
    public void onStreamStarted() {
        // Runs before the driver starts its receive thread, so the renderer is configured before
        // the first frame arrives.
        connected = true;
        audioRenderer.configureInputFormat(RtspClientDriver.AUDIO_SAMPLE_RATE, 1, 16);
        audioRenderer.start();
        listener.onSubscriberConnected(this);
    }

    @Override
    public void onFrame(int channel, byte[] data) {
        if (channel == RtspClientDriver.AUDIO) {
            // An odd trailing byte is dropped; 320 bytes give 160 samples.
            short[] pcm = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            audioRenderer.offer(pcm, 0, pcm.length);
        } else {
            drawVideo(data);
        }
    }

    /**
     * Stand-in video renderer: fills the holder's canvas, when it gives one, with the grey of the
     * frame's first luma byte.
     */
    private void drawVideo(byte[] frame) {
        SurfaceHolder holder = subscriberView.getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null)
            return;
        // The mask maps a signed byte into 0 to 255, so -1 becomes 255; an empty frame would throw
        // here.
        int luma = frame[0] & 0xff;
        canvas.drawColor(Color.rgb(luma, luma, luma));
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void disconnect() {
        // connected is set only by onStreamStarted, so a disconnect before the stream started does
        // nothing.
        if (!connected)
            return;
        connected = false;
        rtspClientDriver.disconnect();
        audioRenderer.stop();
    }
}
