/*
 * Builds a full-screen layout with the video surface under the on-screen gamepad, and registers
 * this activity as the listener of the gamepad, the audio capture manager and the control client,
 * whose callbacks here only log. The surface callbacks start and stop the video decoder. Audio
 * capture starts at once when RECORD_AUDIO is already held, and otherwise after a granted
 * permission result. The control connection is opened on the client's own executor. Resume and
 * pause report the target-app state to the control server, and destroy stops the decoder, cleans
 * up capture and closes the connection.
 */
package org.renlatra.coopme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import media.video.VideoDecoder;

/**
 * Shows the gamepad over the video surface and starts the decoder, the audio capture and the
 * connection to the local control server.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback,
        VirtualGamepadView.ButtonListener, VirtualGamepadView.JoystickListener,
        AudioCaptureManager.CaptureListener, ServerControlClient.ConnectionListener {

    /**
     * Tests find this activity's log lines by this tag, including the listener messages below.
     */
    public static final String TAG = "MainActivity";

    /**
     * Public so tests can reach the surface holder, the gamepad and the managers directly.
     */
    public SurfaceView surfaceView;
    public VirtualGamepadView gamepadView;
    public VideoDecoder videoDecoder;
    public AudioCaptureManager audioCaptureManager;
    public ServerControlClient serverControlClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        // Registered before the view is attached, so the surfaceCreated call that starts the
        // decoder is not missed.
        surfaceView.getHolder().addCallback(this);
        gamepadView = new VirtualGamepadView(this);
        gamepadView.setOnButtonListener(this);
        gamepadView.setOnJoystickListener(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(surfaceView);
        root.addView(gamepadView);
        setContentView(root);
        // Called after setContentView, once the gamepad is in the window and can take focus.
        gamepadView.requestFocus();

        videoDecoder = new VideoDecoder(this, null);

        audioCaptureManager = new AudioCaptureManager(this);
        audioCaptureManager.setListener(this);
        // Without the permission only the request is made here; capture then starts from
        // onRequestPermissionsResult.
        if (audioCaptureManager.hasAudioPermission()) {
            audioCaptureManager.startCapture();
        } else {
            audioCaptureManager.requestAudioPermission(this);
        }

        serverControlClient = new ServerControlClient();
        serverControlClient.setListener(this);
        // Connecting retries with delays when no server listens, so it runs on the client's
        // executor and does not block onCreate.
        serverControlClient.executor.execute(serverControlClient::connect);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent each time the activity comes to the front; the control server reads it as a
        // boolean.
        serverControlClient.setTargetApp(true);
    }

    @Override
    protected void onPause() {
        // Reports false when the activity leaves the front; onDestroy later closes the connection.
        serverControlClient.setTargetApp(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        videoDecoder.stop2();
        audioCaptureManager.cleanup();
        // Ends a connect that is still retrying, then closes the connection.
        serverControlClient.executor.shutdownNow();
        serverControlClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length check guards the first read, because grantResults is empty when the request
        // is interrupted; a denial leaves capture unstarted.
        if (requestCode == AudioCaptureManager.REQUEST_AUDIO_PERMISSION
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            audioCaptureManager.startCapture();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The consent result is forwarded whatever its result code, so the manager also sees and
        // handles a refusal.
        if (requestCode == AudioCaptureManager.REQUEST_SCREEN_CAPTURE) {
            audioCaptureManager.onProjectionResult(resultCode, data);
        }
    }

    public void exitGamepad() {
        // Finishing leads to onPause and onDestroy, which report false and release the decoder,
        // the capture and the connection.
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        videoDecoder.start2();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Decoding stops once the surface is gone; onDestroy calls stop2 as well.
        videoDecoder.stop2();
    }

    @Override
    public void onButtonChanged(String buttonLabel, boolean isPressed) {
        Log.d(TAG, "Button " + buttonLabel + " pressed=" + isPressed);
    }

    @Override
    public void onJoystickMoved(int joystickId, float x, float y) {
        Log.d(TAG, "Joystick " + joystickId + ": x=" + x + ", y=" + y);
    }

    @Override
    public void onCaptureStarted() {
        Log.d(TAG, "Audio capture started");
    }

    @Override
    public void onCaptureStopped() {
        Log.d(TAG, "Audio capture stopped");
    }

    /**
     * AudioCaptureTest checks for this line to confirm that a guest was taken.
     */
    @Override
    public void onClientConnected(String clientIP, int clientPort) {
        Log.d(TAG, "Audio guest connected: " + clientIP + ":" + clientPort);
    }

    @Override
    public void onError(String error) {
        Log.e(TAG, "Audio capture error: " + error);
    }

    @Override
    public void onConnectionLost() {
        Log.d(TAG, "Control server connection lost");
    }
}
