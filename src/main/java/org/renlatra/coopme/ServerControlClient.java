package org.renlatra.coopme;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gestiona la conexión con el servidor de control local (socket TCP, puerto 7008)
 * y le envía el estado de la aplicación objetivo (targetApp).
 */
public class ServerControlClient {

    public static final String TAG = "ServerControl";
    /**
     * The loopback address means the server must run on the same device.
     */
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 7008;

    public static final int MAX_RETRIES = 5;
    /**
     * With five attempts and four 500 ms waits, a failed connect blocks for at least 2 seconds
     * plus the time each attempt takes.
     */
    public static final long RETRY_DELAY_MS = 500L;

    public Socket socket = null;
    public DataOutputStream outputStream = null;
    public ConnectionListener listener = null;
    /**
     * Each connection has its own monitor; the field is cleared by that monitor or by disconnect.
     */
    public Thread monitorThread = null;

    public boolean targetApp = false;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set and cleared inside the synchronized connect.
     */
    public volatile boolean connecting = false; // evita conexiones simultáneas

    public boolean isTargetApp() {
        return targetApp;
    }

    public boolean isConnected() {
        // isConnected alone stays true after a close, so isClosed is checked as well.
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    public final void sendStateInBackground() {
        sendTargetAppState();
    }

    /**
     * Espera a que el servidor cierre la conexión (o envíe datos) y libera el socket.
     */
    public final void monitorConnection(Socket monitored) {
        try {
            // Blocks until the server closes (-1), sends any byte, or the socket is closed
            // locally. Every outcome ends this connection.
            if (monitored.getInputStream().read() == -1) {
                Log.d(TAG, "Conexión TCP local cerrada por el servidor");
            } else {
                Log.d(TAG, "Datos inesperados recibidos de la conexión local");
            }
        } catch (IOException e) {
            Log.d(TAG, "Conexión TCP local cerrada: " + e.getMessage());
        } finally {
            try {
                // Closing here also releases the socket when the server sent data instead of
                // closing.
                if (!monitored.isClosed()) {
                    monitored.close();
                    Log.d(TAG, "Socket cerrado en el hilo de monitoreo");
                }
            } catch (IOException e) {
                Log.e(TAG, "Error al cerrar el socket en el hilo de monitoreo: " + e.getMessage());
            }
            // Solo se anulan las variables si siguen siendo de esta conexión y no de una nueva
            synchronized (this) {
                // A newer connection may already have replaced the fields. Comparing references
                // keeps this old monitor from clearing them.
                if (socket == monitored) {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                            Log.d(TAG, "Flujo de salida cerrado en el hilo de monitoreo");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error al cerrar el flujo de salida: " + e.getMessage());
                    }

                    // Una vez cerrados, anulamos las variables
                    socket = null;
                    outputStream = null;
                    monitorThread = null;
                }
            }
            // Avisado al final, el listener puede reconectar desde aquí
            if (listener != null) {
                // Called outside the lock, so a listener that reconnects does not hold it during
                // the retries. A local disconnect also reaches this point, so the listener hears
                // of deliberate disconnects too.
                listener.onConnectionLost();
            }
        }
    }

    /**
     * Synchronized with connect and disconnect, so a queued send waits while a connect is
     * retrying.
     */
    public final synchronized void sendTargetAppState() {
        if (!isConnected() || outputStream == null) {
            Log.d(TAG, "No se puede enviar el estado de la app: Socket no conectado");
            return;
        }

        try {
            // Writes a single byte: 1 for true, 0 for false.
            outputStream.writeBoolean(targetApp);
            outputStream.flush();
            Log.d(TAG, "Estado isTargetApp enviado al servidor: " + targetApp);
        } catch (IOException e) {
            Log.e(TAG, "Error al enviar el estado isTargetApp: " + e.getMessage());
            // Al cerrar el socket, el hilo de monitoreo avisa la pérdida una sola vez
            try {
                // Only the socket is closed here; the monitor's read then fails and performs the
                // cleanup and notification.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void setTargetApp(boolean isRunning) {
        targetApp = isRunning;
        Log.d(TAG, "Estado de la app establecido: " + isRunning);
        // The send is queued rather than done inline, so callers do not do network I/O on their
        // own thread. Sends run one at a time in call order.
        executor.execute(this::sendStateInBackground);
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Blocking network I/O and sleeps happen inside. It returns false at once if a connection
     * exists, and otherwise true only on success.
     */
    public synchronized boolean connect() {
        if (connecting || isConnected()) {
            Log.d(TAG, "Conexión ya en curso o socket ya conectado, intento omitido");
            return false;
        }

        connecting = true;
        Log.d(TAG, "Iniciando conexión desde hilo: " + Thread.currentThread().getName());

        // Each failed attempt waits before the next; the listener is told only after the fifth
        // failure.
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                socket = new Socket(HOST, PORT);
                Log.d(TAG, "Conectado al socket TCP difficil en el puerto " + PORT);
                outputStream = new DataOutputStream(socket.getOutputStream());
                startMonitor();
                sendTargetAppState();
                return true;

            } catch (IOException e) {
                Log.e(TAG, "Intento " + attempt + " falló al conectar al socket TCP local: " + e.getMessage());
                if (attempt == MAX_RETRIES) {
                    Log.e(TAG, "No se pudo conectar después de " + MAX_RETRIES + " intentos");
                    if (listener != null) {
                        listener.onConnectionLost();
                    }
                } else {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "Interrumpido durante el reintento: " + ie.getMessage());
                        // When interrupted, connect gives up early, returns false and does not
                        // notify the listener.
                        break;
                    }
                }
            } finally {
                // Runs after every attempt, including the successful return, so the flag never
                // stays set after connect exits.
                connecting = false; // liberar flag, se usa synchronized
            }
        }
        return false;
    }

    public final void startMonitor() {
        if (monitorThread != null && monitorThread.isAlive()) {
            Log.d(TAG, "Hilo de monitoreo de conexión ya está en ejecución");
            return;
        }
        // The socket is copied into a local so the thread watches this connection even after the
        // field is replaced or cleared.
        Socket monitored = socket;
        monitorThread = new Thread(() -> monitorConnection(monitored));
        monitorThread.start();
        Log.d(TAG, "Hilo de monitoreo de conexión iniciado");
    }

    public synchronized void disconnect() {
        if (socket != null && !socket.isClosed()) {
            try {
                // Closing the socket is what unblocks the monitor's read; the monitor then finds
                // socket already null and skips its own cleanup.
                socket.close();
                Log.d(TAG, "Conexión de socket TCP local cerrada");
            } catch (IOException e) {
                Log.e(TAG, "Error al cerrar el socket TCP local: " + e.getMessage());
            } finally {
                socket = null;
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
                Log.d(TAG, "Flujo de salida cerrado");
            } catch (IOException e) {
                Log.e(TAG, "Error al cerrar el flujo de salida: " + e.getMessage());
            } finally {
                outputStream = null;
            }
        }

        if (monitorThread != null && monitorThread.isAlive()) {
            // Interrupting does not unblock a socket read; the close above already ended it.
            monitorThread.interrupt();
            monitorThread = null;
            Log.d(TAG, "Hilo de monitoreo de conexión detenido");
        }
    }

    /**
     * Interfaz para notificar pérdida de conexión.
     */
    public interface ConnectionListener {
        void onConnectionLost();
    }
}
