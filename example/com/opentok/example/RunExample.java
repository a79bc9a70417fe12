package com.opentok.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

/**
 * The example's host: Robolectric with two cameras and a microphone that gives 20 ms of
 * silence each 20 ms. It runs {@link ExampleActivity} against a stand-in server that is already
 * running, found through the system property com.opentok.api.url, and prints the Activity's log.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    public static void registerDevices() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return Math.min(sizeInBytes, 320);
            }
        });
    }

    @Test
    public void run() throws InterruptedException {
        registerDevices();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        await(activity, "subscriber connected");
        for (int i = 0; i < 5; i++)
            shadowOf(activity.camera).invokePreviewCallback(new byte[] {(byte) i});
        activity.publisher.swapCamera();
        activity.publisher.disconnect();
        await(activity, "stream dropped");
        activity.session.disconnect();
        await(activity, "session disconnected");
        activity.log.forEach(System.out::println);
    }

    private static void await(ExampleActivity activity, String entry) throws InterruptedException {
        for (int i = 0; i < 100 && activity.log.stream().noneMatch(line -> line.startsWith(entry)); i++)
            Thread.sleep(100);
    }
}
