/*
 * Moves media through an RtspClientDriver in RECORD mode. connect starts the driver on the shared
 * worker pool, and once the media server accepts, onStreamStarted turns on preview callbacks and a
 * microphone thread. Each of these then sends through the driver, gated by its own publish flag,
 * and the streaming flag keeps the microphone loop alive until disconnect clears it.
 */
package com.opentok.impl;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import com.opentok.Publisher;
import com.opentok.Stream;
import com.opentok.rtsp.RtspClientDriver;
import com.opentok.runtime.Workers;

import java.io.IOException;

/**
 * Publishes the camera's preview frames and the microphone's 16-bit mono PCM to the media server.
 */
public class PublisherImpl extends Publisher implements Camera.PreviewCallback, RtspClientDriver.Listener {
    private Camera camera;
    private int cameraIndex;
    private final SurfaceHolder surfaceHolder;
    private volatile boolean streaming;
    private volatile boolean publishVideo = true;
    private volatile boolean publishAudio = true;

    public PublisherImpl(SessionImpl session, String mediaServer, Camera camera, int cameraIndex, SurfaceHolder surfaceHolder) {
        super(camera, surfaceHolder);
        this.session = session;
        this.camera = camera;
        this.cameraIndex = cameraIndex;
        this.surfaceHolder = surfaceHolder;
        this.rtspClientDriver = new RtspClientDriver(mediaServer, new Stream(instanceId, System.currentTimeMillis()), true, this);
    }

    @Override
    public void connect() {
        // The socket connect and the wait for the server's answer run on a worker, off the
        // caller's thread.
        Workers.getScheduledExecutorService().submit(() -> {
            try {
                rtspClientDriver.connect();
            } catch (IOException e) {
                logger.debug("publishing failed", e);
                // The no-argument overload is called before the one with the exception.
                publisherListener.onPublisherFailed();
                publisherListener.onPublisherFailed(e);
            }
        });
    }

    @Override
    public void onStreamStarted() {
        // Set before the microphone thread starts, since its loop exits at once while this is
        // false.
        streaming = true;
        startPreview();
        new Thread(this::sendMicrophone, "opentok-microphone").start();
        publisherListener.onPublisherStreamingStarted();
    }

    @Override
    public void onFrame(int channel, byte[] data) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The flag only gates sending; the camera keeps delivering frames, so resuming needs no
        // restart.
        if (publishVideo)
            rtspClientDriver.send(RtspClientDriver.VIDEO, data, data.length);
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            logger.debug("no preview display", e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    private void sendMicrophone() {
        // At 8000 Hz, 16-bit mono, 320 bytes hold 160 samples, or 20 ms of sound.
        int size = AudioRecord.getMinBufferSize(RtspClientDriver.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, RtspClientDriver.AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        byte[] pcm = new byte[size];
        microphone.startRecording();
        while (streaming) {
            int length = microphone.read(pcm, 0, pcm.length);
            // Zero or negative read results carry no samples; streaming is checked again because
            // disconnect may have run while read blocked.
            if (length > 0 && publishAudio && streaming)
                rtspClientDriver.send(RtspClientDriver.AUDIO, pcm, length);
        }
        microphone.release();
    }

    @Override
    public int swapCamera() {
        camera.setPreviewCallback(null);
        camera.release();
        // With two cameras the index goes 0 to 1 and back to 0; with one camera it reopens camera
        // 0.
        cameraIndex = (cameraIndex + 1) % Camera.getNumberOfCameras();
        camera = Camera.open(cameraIndex);
        startPreview();
        publisherListener.onPublisherDidSwapCamera();
        return cameraIndex;
    }

    @Override
    public void disconnect() {
        // Only a started stream is torn down, so a second call, or one made before streaming
        // began, does nothing.
        if (!streaming)
            return;
        // Cleared first so the microphone loop ends and releases its AudioRecord.
        streaming = false;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        rtspClientDriver.disconnect();
        publisherListener.onPublisherDisconnected();
    }

    @Override
    public boolean getPublishVideo() {
        return publishVideo;
    }

    @Override
    public boolean getPublishAudio() {
        return publishAudio;
    }

    @Override
    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    @Override
    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }
}
