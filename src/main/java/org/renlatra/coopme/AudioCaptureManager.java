/*
 * Captures other apps' audio playback on Android 10+ and streams it over UDP to the first host
 * that sends a datagram to port 7009. Capture needs the RECORD_AUDIO permission and a
 * MediaProjection. startCapture launches the system screen-capture prompt and, in parallel, starts
 * a listener thread. The hosting Activity must pass the prompt's result to onProjectionResult,
 * which builds an AudioRecord on an executor thread. Whichever finishes second, the capture setup
 * or the client's arrival, starts streamAudio; both sides share clientAddress and capturing under
 * the object's lock. stopCapture or the end of the stream goes through releaseResources, which
 * frees the recorder, socket and projection, and forgets the client.
 */
package org.renlatra.coopme;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioCaptureManager {

    public static final String TAG = "AudioCaptureManager";
    /**
     * The same port is used both to listen for the client and as the destination port for the
     * audio sent back to it.
     */
    public static final int AUDIO_PORT = 7009;
    /**
     * Mono 16-bit at 48000 Hz is 96000 bytes per second of source audio.
     */
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    public static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT; // PCM 16-bit
    /**
     * One read is 252 bytes, which is 126 samples or 2.625 ms at 48 kHz. After conversion, each
     * datagram carries 126 bytes, so the client receives about 381 datagrams per second.
     */
    public static final int PACKET_SIZE = 252;

    // Request codes para permisos
    public static final int REQUEST_SCREEN_CAPTURE = 1000;
    /**
     * The hosting Activity must route the result for this request code, and for
     * REQUEST_SCREEN_CAPTURE, back to this object.
     */
    public static final int REQUEST_AUDIO_PERMISSION = 1001;

    // Listener para callbacks
    public CaptureListener listener;

    // Componentes de audio
    public Context context;
    /**
     * Obtained from the context's system service in the constructor; it is used to create the
     * prompt intent and to turn its result into a projection.
     */
    public MediaProjectionManager projectionManager;
    /**
     * Set only by onProjectionResult and cleared by releaseResources. startRecording and
     * resumeCapture both refuse to run while it is null.
     */
    public MediaProjection mediaProjection;
    /**
     * Written by the capture thread and read by the streaming thread. Releasing it also sets it to
     * null.
     */
    public AudioRecord audioRecord;

    // Executor para tareas asíncronas
    public ExecutorService executor;

    // Estados
    public AtomicBoolean capturing;
    /**
     * The flags are atomic because separate executor threads and the caller's thread set and read
     * them.
     */
    public AtomicBoolean serving;

    // Sockets de recepción y envío, y datos del cliente
    public DatagramSocket serverSocket;
    /**
     * Each stream opens its own socket for sending; the client is reached only through the address
     * stored here.
     */
    public DatagramSocket sendSocket;
    public InetAddress clientAddress;
    /**
     * waitForClient sets this to AUDIO_PORT rather than to the source port of the client's packet.
     */
    public int clientPort;

    public AudioCaptureManager(Context context) {
        this.context = context;
        this.projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A cached pool gives each blocking job its own thread: waitForClient, startAudioCapture
        // and streamAudio can all run at once.
        this.executor = Executors.newCachedThreadPool();
        this.capturing = new AtomicBoolean(false);
        this.serving = new AtomicBoolean(false);
    }

    /**
     * Limpia todos los recursos
     */
    public void cleanup() {
        Log.d(TAG, "Limpiando recursos de AudioCaptureManager");
        // Stopping first releases the recorder and projection. After shutdown the executor refuses
        // new jobs, so this must be the last call on the object.
        stopCapture();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    /**
     * Verifica si tenemos permiso de audio
     */
    public boolean hasAudioPermission() {
        // RECORD_AUDIO is required for playback capture as well as for microphone recording.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Verifica si el dispositivo soporta AudioPlaybackCapture
     */
    public boolean isPlaybackCaptureSupported() {
        // AudioPlaybackCaptureConfiguration exists only from API 29 (Android 10).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Verifica si la captura de audio está activa
     */
    public boolean isCapturing() {
        return capturing.get();
    }

    /**
     * Indica si se está esperando la conexión de un cliente
     */
    public boolean isServing() {
        return serving.get();
    }

    /**
     * Solicita el permiso de captura de pantalla a la Activity
     */
    public final void requestScreenCapture() {
        // Necesitamos un Activity para usar startActivityForResult
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // The result comes back asynchronously in the Activity's onActivityResult, not from
            // this call.
            Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
            activity.startActivityForResult(screenCaptureIntent, REQUEST_SCREEN_CAPTURE);
        } else {
            Log.e(TAG, "Context no es una Activity, no se puede solicitar MediaProjection");
            if (listener != null) {
                listener.onError("Context no es una Activity");
            }
        }
    }

    /**
     * Solicita permiso de audio
     */
    public void requestAudioPermission(Activity activity) {
        // Does nothing when the permission is already granted. The answer arrives in the
        // Activity's permission callback with code 1001.
        if (!hasAudioPermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
        }
    }

    /**
     * Callbacks can fire on executor threads as well as on the caller's thread, so implementations
     * must not assume they run on the UI thread.
     */
    public interface CaptureListener {
        void onCaptureStarted();
        void onCaptureStopped();
        void onClientConnected(String clientIP, int clientPort);
        void onError(String error);
    }

    /**
     * Establece el listener para los callbacks
     */
    public void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    /**
     * Inicia la captura de audio interno
     */
    public void startCapture() {
        // The checks run in this order, and each failure reports through onError and starts
        // nothing.
        if (!isPlaybackCaptureSupported()) {
            if (listener != null) {
                listener.onError("AudioPlaybackCapture requiere Android 10 o superior");
            }
            return;
        }

        if (!hasAudioPermission()) {
            if (listener != null) {
                listener.onError("Permiso RECORD_AUDIO requerido");
            }
            return;
        }

        // Guards only against an active recording; a pending prompt from an earlier call is not
        // detected.
        if (capturing.get()) {
            Log.w(TAG, "La captura de audio ya está activa");
            return;
        }

        Log.d(TAG, "Iniciando captura de audio interno");
        // The prompt and the listener start together, so a client can arrive before the user has
        // accepted; that case is handled inside startAudioCapture.
        requestScreenCapture();
        // Inicia el servidor para conexiones del cliente
        startServing();
    }

    /**
     * Maneja el resultado de la solicitud de captura de pantalla
     */
    public void onProjectionResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The projection is valid only for this result's code and data, and it is held until
            // releaseResources stops it.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            Log.d(TAG, "MediaProjection obtenido exitosamente");
            startRecording();
        } else {
            Log.e(TAG, "MediaProjection denegado por el usuario");
            if (listener != null) {
                listener.onError("Permiso de captura de pantalla denegado");
            }
        }
    }

    /**
     * Inicia la grabación de audio interno
     */
    @SuppressLint("MissingPermission")
    public final void startRecording() {
        // The permission is checked again because it can be revoked while the prompt is open.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Permiso RECORD_AUDIO no concedido");
            if (listener != null) {
                listener.onError("Permiso RECORD_AUDIO no concedido");
            }
            return;
        }

        if (mediaProjection == null) {
            Log.e(TAG, "MediaProjection es null");
            if (listener != null) {
                listener.onError("MediaProjection no disponible");
            }
            return;
        }

        // Building and starting AudioRecord runs off the caller's thread.
        executor.execute(this::startAudioCapture);
    }

    /**
     * Inicia el servidor para conexiones del cliente
     */
    public final void startServing() {
        // Prevents a second thread from trying to bind the same port while one is already
        // listening.
        if (serving.get()) {
            return;
        }
        executor.execute(this::waitForClient);
    }

    /**
     * Inicia el envío de audio al cliente conectado
     */
    public final void startStreaming(InetAddress ip, int port) {
        // The address is stored before the check below. When capture is not yet running, this call
        // still reports onError, but the stored address lets startAudioCapture start the stream
        // later.
        this.clientAddress = ip;
        this.clientPort = port;

        // All three conditions must hold. A recorder that exists but has not started recording is
        // treated as no capture.
        if (!capturing.get() || audioRecord == null || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.w(TAG, "No hay captura activa para enviar datos");
            if (listener != null) {
                listener.onError("No hay captura de audio activa");
            }
            return;
        }

        // The audio loop blocks on read, so it runs on its own pool thread.
        executor.execute(() -> streamAudio(ip, port));
    }

    /**
     * Detiene completamente la captura de audio y libera recursos
     */
    public void stopCapture() {
        Log.d(TAG, "Deteniendo captura de audio");

        // Clearing capturing makes the streaming loop exit after its current read.
        capturing.set(false);
        serving.set(false);

        // Cerrar serverSocket
        if (serverSocket != null && !serverSocket.isClosed()) {
            // Closing the socket unblocks a pending receive in waitForClient, which then ends
            // through its SocketException branch and reports onError.
            serverSocket.close();
            serverSocket = null;
        }

        // Liberar recursos
        releaseResources();
    }

    /**
     * Crea el AudioRecord de captura de audio interno y empieza a grabar
     */
    public final void startAudioCapture() {
        try {
            // Only playback with these four usages is captured. Audio from other usages, and from
            // apps that opt out of capture, is not recorded.
            AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .addMatchingUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .build();

            // The minimum buffer for 48 kHz mono 16-bit is used as the recorder's internal buffer;
            // it is independent of the 252-byte packet reads.
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, ENCODING);
            audioRecord = new AudioRecord.Builder().setAudioPlaybackCaptureConfig(config).setAudioFormat(new AudioFormat.Builder().setEncoding(ENCODING).setSampleRate(SAMPLE_RATE).setChannelMask(CHANNEL_CONFIG).build()).setBufferSizeInBytes(bufferSize).build();

            try {
                // startRecording can throw SecurityException; in that case capturing stays false
                // and the listener gets onError.
                audioRecord.startRecording();
            } catch (SecurityException se) {
                Log.e(TAG, "SecurityException: permiso denegado para iniciar grabación", se);
                if (listener != null) {
                    listener.onError("Permiso denegado para iniciar grabación");
                }
                return;
            }

            // Con el mismo lock que waitForClient: un cliente que llegó antes de la captura recibe
            // ahora el audio, y uno que llega después lo recibe desde waitForClient
            synchronized (this) {
                // capturing is set inside the lock, so a client handled in waitForClient either
                // finds capture active or leaves its address for this block to use.
                capturing.set(true);
                if (clientAddress != null) {
                    startStreaming(clientAddress, clientPort);
                }
            }
            if (listener != null) {
                listener.onCaptureStarted();
            }
            Log.d(TAG, "Captura de audio iniciada");

        } catch (Exception e) {
            Log.e(TAG, "Error al iniciar AudioRecord: " + e.getMessage());
            if (listener != null) {
                listener.onError("Error al iniciar captura de audio: " + e.getMessage());
            }
        }
    }

    /**
     * Espera a que un cliente se conecte
     */
    public final void waitForClient() {
        try {
            // Binding fails with a SocketException if the port is already in use. That is reported
            // through onError and serving stays false.
            serverSocket = new DatagramSocket(AUDIO_PORT);
            serving.set(true);

            // The content of the first datagram is ignored; only its sender address is used.
            byte[] buffer = new byte[PACKET_SIZE];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            Log.d(TAG, "Esperando conexión del cliente...");
            // Blocks until one datagram arrives or stopCapture closes the socket.
            serverSocket.receive(packet);

            synchronized (this) {
                clientAddress = packet.getAddress();
                // Audio goes to the sender's address but always to port 7009, whatever port the
                // client sent from.
                clientPort = AUDIO_PORT;

                Log.d(TAG, "Cliente conectado: " + clientAddress.getHostAddress() + ":" + clientPort);

                if (listener != null) {
                    listener.onClientConnected(clientAddress.getHostAddress(), clientPort);
                }

                // Iniciar streaming automáticamente; sin captura activa, empieza con la captura
                startStreaming(clientAddress, clientPort);
            }

            // Only one client is accepted per listen. Another client needs startServing again,
            // which resumeCapture does when serving is false.
            serverSocket.close();
            serverSocket = null;
            serving.set(false);

        } catch (SecurityException e) {
            Log.e(TAG, "Error de seguridad al crear socket: " + e.getMessage());
            serving.set(false);
            if (listener != null) {
                listener.onError("Error de seguridad: " + e.getMessage());
            }
        } catch (SocketException e) {
            // Also reached when stopCapture closes the socket during receive, so a normal stop
            // reports an error here too.
            Log.e(TAG, "Error al crear socket de recepción: " + e.getMessage());
            serving.set(false);
            if (listener != null) {
                listener.onError("Error al crear socket de recepción: " + e.getMessage());
            }
        } catch (IOException e) {
            Log.e(TAG, "Error al recibir datos: " + e.getMessage());
            serving.set(false);
            if (listener != null) {
                listener.onError("Error al recibir datos: " + e.getMessage());
            }
        }
    }

/**
     * Envía el audio al cliente, convertido de PCM 16-bit a 8-bit sin signo
     */
    public final void streamAudio(InetAddress ip, int port) {
        try {
            // An unbound socket with a system-chosen local port is used only for sending.
            sendSocket = new DatagramSocket();

            Log.d(TAG, "Enviando RAW 8-BIT (Corregido +128) a " + ip.getHostAddress() + ":" + port);

            // One read of 252 bytes holds 126 little-endian 16-bit samples.
            byte[] buffer16 = new byte[PACKET_SIZE];
            // El buffer destino debe ser la mitad del tamaño
            byte[] buffer8 = new byte[PACKET_SIZE / 2];

            // The loop ends when stopCapture or releaseResources clears capturing, or when the
            // recorder stops.
            while (capturing.get() && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                // read blocks until data is available and can return fewer bytes than requested,
                // or a negative error code, which the check below skips.
                int read = audioRecord.read(buffer16, 0, buffer16.length);

                if (read > 0) {
                    // Conversión a 8 bits sin signo (+128)
                    int samplesToConvert = read / 2;

                    // Keeping the high byte divides each sample by 256. For example, -32768 (bytes
                    // 0x00,0x80) becomes -128+128 = 0, silence 0 becomes 128, and 32767
                    // (0xFF,0x7F) becomes 127+128 = 255. An odd trailing byte of a short read is
                    // dropped by the integer division.
                    for (int i = 0; i < samplesToConvert; i++) {
                        // Tomamos el byte alto (la parte fuerte del audio)
                        int highByte = buffer16[i * 2 + 1];

                        // Le sumamos 128 para pasarlo a 8 bits sin signo
                        buffer8[i] = (byte) (highByte + 128);
                    }

                    // Only the converted length is sent, so a short read yields a shorter datagram
                    // rather than stale bytes from an earlier read.
                    DatagramPacket packet = new DatagramPacket(buffer8, samplesToConvert, ip, port);
                    sendSocket.send(packet);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error envio: " + e.getMessage());
        } finally {
            if (sendSocket != null && !sendSocket.isClosed()) sendSocket.close();
            // Any end of streaming, normal or by error, frees the recorder and projection and
            // forgets the client, so a new capture needs a new projection.
            releaseResources();
        }
    }

    /**
     * Libera recursos de audio
     */
    public final void releaseResources() {
        if (audioRecord != null) {
            try {
                // The recorder is stopped before release only when it is recording; release alone
                // frees it in the other states.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;
                Log.d(TAG, "AudioRecord detenido y liberado");
            } catch (Exception e) {
                Log.e(TAG, "Error al detener AudioRecord: " + e.getMessage());
            }
        }

        // Closing here also ends a streamAudio send that is still in progress.
        if (sendSocket != null && !sendSocket.isClosed()) {
            sendSocket.close();
            sendSocket = null;
            Log.d(TAG, "Socket de envío cerrado");
        }

        // Stopping the projection means resumeCapture cannot reuse it afterwards; a new
        // startCapture prompt is needed.
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
            Log.d(TAG, "MediaProjection liberado");
        }

        // Each step is guarded by a null check, so repeat calls, such as stopCapture followed by
        // the stream's finally, only reset state and notify again.
        capturing.set(false);
        // El cliente de esta captura no recibe la siguiente hasta que vuelva a conectarse
        clientAddress = null;

        // The listener can therefore receive onCaptureStopped more than once for a single stop.
        if (listener != null) {
            listener.onCaptureStopped();
        }
    }

    /**
     * Reanuda la captura con el MediaProjection ya obtenido
     */
    public void resumeCapture() {
        // Unlike startCapture, this reuses the held projection without prompting, and fails if
        // none is held.
        if (!isPlaybackCaptureSupported()) {
            if (listener != null) {
                listener.onError("AudioPlaybackCapture requiere Android 10 o superior");
            }
            return;
        }
        if (!hasAudioPermission()) {
            if (listener != null) {
                listener.onError("Permiso RECORD_AUDIO requerido");
            }
            return;
        }
        if (mediaProjection == null) {
            Log.e(TAG, "MediaProjection no disponible para iniciar captura");
            if (listener != null) {
                listener.onError("MediaProjection no disponible");
            }
            return;
        }

        // Only the recording half is skipped when already active; the listener below is still
        // restarted if it has stopped.
        if (capturing.get()) {
            Log.w(TAG, "La captura de audio ya está activa");
        } else {
            startRecording();
        }

        // Restores listening after a client has been served, since waitForClient stops after one
        // client.
        if (!serving.get()) {
            startServing();
        }
    }
}
