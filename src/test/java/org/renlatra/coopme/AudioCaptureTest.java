/*
 * Robolectric tests that drive MainActivity's AudioCaptureManager through the RECORD_AUDIO
 * permission, the screen-capture consent and a UDP exchange over loopback. A guest socket sends a
 * one-byte hello to AUDIO_PORT. The manager then stops serving, which frees the port, and the test
 * binds that port itself to receive the stream. Captured audio comes from a fake AudioRecord
 * source, and results are checked through the manager's fields and the logs under
 * MainActivity.TAG.
 */
package org.renlatra.coopme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    ActivityController<MainActivity> controller;

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, then asserts, so a condition
     * that never holds fails the test instead of hanging it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Matches a substring of any message logged under MainActivity's tag.
     */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(log -> log.msg.contains(message));
    }

    MainActivity launch(boolean permitted) throws InterruptedException {
        if (permitted) {
            // The grant must come before the activity is built, because onCreate checks the
            // permission to choose between starting capture and requesting it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AudioCaptureManager manager = controller.get().audioCaptureManager;
        // Only a permitted launch starts serving, so waiting without the permission would time
        // out.
        if (permitted) await(manager::isServing);
        return controller.get();
    }

    void answerConsent(MainActivity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // The next activity started for result is the consent request the manager launched, and
        // its result reaches onActivityResult and then onProjectionResult.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, resultCode, data);
    }

    static void guestSays(byte[] hello) throws Exception {
        try (DatagramSocket guest = new DatagramSocket()) {
            guest.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), AudioCaptureManager.AUDIO_PORT));
        }
    }

    /** Binds the guest's port once the manager has let it go, and takes one packet of the stream. */
    static DatagramPacket guestReceives() throws Exception {
        DatagramSocket guest = null;
        // Binding fails with BindException while the manager still holds the port, so it is
        // retried up to 100 times, 10 ms apart.
        for (int i = 0; i < 100 && guest == null; i++) {
            try {
                guest = new DatagramSocket(AudioCaptureManager.AUDIO_PORT);
            } catch (BindException stillBound) {
                Thread.sleep(10);
            }
        }
        try (DatagramSocket socket = guest) {
            // A stream that never arrives ends in a timeout after five seconds instead of blocking
            // forever.
            socket.setSoTimeout(5000);
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            socket.receive(packet);
            return packet;
        }
    }

    @After
    public void tearDown() {
        // Running the lifecycle to destroy lets onDestroy release the capture and its sockets
        // before the next test binds the same port.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void streamsCapturedAudioToTheGuestAs8BitUnsignedPcm() throws Exception {
        // Each 16-bit little-endian sample has low byte 0x11 and high byte -100, 0, 100 in turn.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Writes one sample per two bytes: for i = 0, 1, 2 the high byte is (byte)(100 *
                // -1) = -100, then 0, then 100, repeating.
                for (int i = 0; i < sizeInBytes / 2; i++) {
                    audioData[offsetInBytes + 2 * i] = 0x11;
                    audioData[offsetInBytes + 2 * i + 1] = (byte) (100 * (i % 3 - 1));
                }
                return sizeInBytes;
            }
        });
        MainActivity activity = launch(true);
        AudioCaptureManager manager = activity.audioCaptureManager;
        answerConsent(activity, Activity.RESULT_OK, MediaProjectionToken.consentResult());
        await(manager::isCapturing);

        guestSays(new byte[] {1});
        // The manager must release AUDIO_PORT before guestReceives can bind it.
        await(() -> !manager.isServing());
        DatagramPacket packet = guestReceives();
        // Each 16-bit sample becomes one byte, so a packet carries half of PACKET_SIZE.
        assertEquals(AudioCaptureManager.PACKET_SIZE / 2, packet.getLength());
        byte[] expected = new byte[6];
        byte[] got = new byte[6];
        System.arraycopy(packet.getData(), 0, got, 0, 6);
        for (int i = 0; i < 6; i++) {
            // Expects the high byte plus 128, with the low 0x11 dropped: -100 gives 28, 0 gives
            // 128, stored as (byte) -128, and 100 gives 228, stored as -28.
            expected[i] = (byte) (100 * (i % 3 - 1) + 128);
        }
        assertArrayEquals(expected, got);
        // The guest sent from an unbound socket with an ephemeral port, so the logged port is not
        // the port it sent from.
        assertTrue(logged("Audio guest connected: 127.0.0.1:7009"));
    }

    @Test
    public void aGuestThatSaysHelloBeforeTheConsentIsStreamedToOnceCaptureStarts() throws Exception {
        MainActivity activity = launch(true);
        guestSays(new byte[] {1});
        // The hello arrives before any capture, so the manager logs this error but still streams
        // to the guest once consent is given.
        await(() -> logged("No hay captura de audio activa"));
        answerConsent(activity, Activity.RESULT_OK, MediaProjectionToken.consentResult());
        assertEquals(AudioCaptureManager.PACKET_SIZE / 2, guestReceives().getLength());
    }

    @Test
    public void withoutPermissionItIsRequestedAndNothingStartsUntilGranted() throws Exception {
        MainActivity activity = launch(false);
        AudioCaptureManager manager = activity.audioCaptureManager;
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AudioCaptureManager.REQUEST_AUDIO_PERMISSION, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // Activity.requestPermissions goes through startActivityForResult, so taking that entry
        // here lets the later null check show that startCapture launched no consent request.
        assertEquals(request.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        manager.startCapture();
        // Without the permission, startCapture only logs this message and does not start serving.
        assertTrue(logged("Permiso RECORD_AUDIO requerido"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(manager.isServing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric gives no answer to the permission request, so the granted result is
        // delivered by hand.
        activity.onRequestPermissionsResult(AudioCaptureManager.REQUEST_AUDIO_PERMISSION,
                request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        await(manager::isServing);
        // After the grant, capture starts serving and asks for screen-capture consent.
        assertEquals(AudioCaptureManager.REQUEST_SCREEN_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void refusedConsentOrAGuestWithNothingRecordingReportsAnError() throws Exception {
        MainActivity activity = launch(true);
        AudioCaptureManager manager = activity.audioCaptureManager;
        // A refusal comes with no data intent; the manager logs it and keeps no projection.
        answerConsent(activity, Activity.RESULT_CANCELED, null);
        assertTrue(logged("Permiso de captura de pantalla denegado"));
        assertNull(manager.mediaProjection);
        assertFalse(manager.isCapturing());

        guestSays(new byte[] {1});
        await(() -> logged("No hay captura de audio activa"));
        // With nothing recording, the hello is answered only by the error log, and no send socket
        // is opened.
        assertNull(manager.sendSocket);
    }

    @Test
    public void stopCaptureReleasesTheRecordingAndTheSocket() throws Exception {
        MainActivity activity = launch(true);
        AudioCaptureManager manager = activity.audioCaptureManager;
        answerConsent(activity, Activity.RESULT_OK, MediaProjectionToken.consentResult());
        await(manager::isCapturing);

        manager.stopCapture();
        assertNull(manager.audioRecord);
        assertNull(manager.serverSocket);
        assertFalse(manager.isCapturing());
        assertFalse(manager.isServing());
        assertTrue(logged("Audio capture stopped"));
        // The projection reports that it is stopping under its own log tag, which shows
        // stopCapture released it.
        assertTrue(ShadowLog.getLogsForTag("MediaProjection").stream().anyMatch(log -> log.msg.contains("stopping projection")));
    }
}
