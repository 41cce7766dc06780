/*
 * Runs a small TCP protocol over raw sockets. A sender accepts each receiver on its own thread. A
 * receiver keeps dialling the Wi-Fi gateway until it connects. Both sides move files through copy,
 * which reads exactly the offered size, so files follow one another on the stream with no
 * separators. start must come first: it sets me, used in the handshake, and running, which the
 * accept and connect loops require. stop closes every socket, which ends all blocked threads.
 */
package com.share.files.it.p2pmanager.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.share.files.it.p2pmanager.communicator.Neighbor_Callback;
import com.share.files.it.p2pmanager.communicator.ReceiveFile_Callback;
import com.share.files.it.p2pmanager.communicator.SendFile_Callback;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.p2pmanager.model.P2PNeighbor;
import com.share.files.it.sharethem.utils.WifiUtils;
import com.share.files.it.utils.Constant;
import com.share.files.it.utils.LogTag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Moves files between the hotspot owner (the sender, which listens on PORT) and a device joined to
 * that hotspot (the receiver, which dials its Wi-Fi gateway). One TCP connection per receiver:
 * the receiver says its alias, the sender answers with its alias and the offered files, the
 * receiver accepts, the sender marks the start and streams the files one after the other, and the
 * receiver says when all are saved. Every callback runs on the main thread.
 */
public class P2PManager {

    public static final int PORT = 52050;
    /** AbortReceiving reason: the sender stopped or dropped; the message is its alias. */
    public static final int REASON_SENDER_STOPPED = 14;
    /**
     * One-byte markers: the receiver accepts, the sender starts streaming, the receiver confirms
     * all files saved.
     */
    private static final int ACCEPT = 1;
    private static final int START = 2;
    private static final int DONE = 3;
    /**
     * In milliseconds; applied only once streaming starts.
     */
    private static final int TRANSFER_TIMEOUT = 30000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Open sender connections, kept so stop can close them from another thread.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private P2PNeighbor me;
    private Neighbor_Callback neighborCallback;
    private volatile boolean running;
    private volatile boolean receiveCancelled;
    private ServerSocket serverSocket;
    /**
     * Set by connectToSender on the receive thread and read by ackReceive, cancelReceive and stop
     * on other threads.
     */
    private Socket receiveSocket;

    public P2PManager(Context context) {
        this.context = context;
    }

    /** The folder where received files are saved. */
    public static File getSaveDir() {
        return new File(Environment.getExternalStorageDirectory(), Constant.WIFI_HOT_SPOT_SSID_PREFIX);
    }

    /**
     * Without this call, running stays false and both loops exit at once.
     */
    public void start(P2PNeighbor me, Neighbor_Callback neighborCallback) {
        this.me = me;
        this.neighborCallback = neighborCallback;
        running = true;
    }

    /** Receiver: dials the gateway until the sender answers, then takes its offer. */
    public void receiveFile(final ReceiveFile_Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(callback);
            }
        }, "p2p-receive").start();
    }

    /** Accepts the offer that QueryReceiving did not accept at once. */
    public void ackReceive() {
        // Read once so a later change of the field cannot swap sockets mid-call; before any
        // connection it is null and the call does nothing.
        final Socket socket = receiveSocket;
        if (socket == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = socket.getOutputStream();
                    // This is the byte the sender is blocked on after sending its offer.
                    out.write(ACCEPT);
                    out.flush();
                } catch (IOException e) {
                    LogTag.e("ack failed", e);
                }
            }
        }, "p2p-ack").start();
    }

    /** Drops the receive under way without telling the receive callback. */
    public void cancelReceive() {
        // The flag is set before the socket is closed so the receive thread's resulting
        // IOException is not reported as an abort.
        receiveCancelled = true;
        close(receiveSocket);
    }

    /** Sender: listens for receivers and offers each one the given files. */
    public void sendFile(final P2PFileInfo[] files, final SendFile_Callback callback) {
        try {
            // Reuse-address must be set before bind; a bind failure reports AbortSending(null),
            // with no receiver.
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            LogTag.e("cannot listen on " + PORT, e);
            close(serverSocket);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.AbortSending(null);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each connection gets its own thread so several receivers are served at once;
                // closing serverSocket in stop makes accept throw and ends the loop.
                while (running) {
                    try {
                        final Socket socket = serverSocket.accept();
                        sockets.add(socket);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                send(socket, files, callback);
                            }
                        }, "p2p-send").start();
                    } catch (IOException e) {
                        LogTag.d("accept ended: " + e.getMessage());
                        return;
                    }
                }
            }
        }, "p2p-accept").start();
    }

    public void stop() {
        // running is cleared before the sockets are closed, so the errors this causes in worker
        // threads skip the abort callbacks.
        running = false;
        close(serverSocket);
        close(receiveSocket);
        for (Socket socket : sockets) {
            close(socket);
        }
    }

    private void send(Socket socket, P2PFileInfo[] files, final SendFile_Callback callback) {
        // The receiver is identified by its address, which is what P2PNeighbor equality uses.
        final P2PNeighbor to = new P2PNeighbor();
        to.ip = socket.getInetAddress().getHostAddress();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            to.alias = in.readUTF();
            found(to);
            out.writeUTF(me.alias);
            // Offer layout: count, then name, type and size for each file, in the order the
            // receiver reads them.
            out.writeInt(files.length);
            for (P2PFileInfo info : files) {
                out.writeUTF(info.name);
                out.writeInt(info.type);
                out.writeLong(info.size);
            }
            out.flush();
            // Blocks until the receiver answers; any other byte, or -1 at end of stream, ends this
            // send.
            if (in.read() != ACCEPT) {
                throw new IOException("offer not accepted");
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.BeforeSending(to);
                }
            });
            // After START, the raw bytes of each file follow back to back; the receiver splits
            // them using the offered sizes.
            out.write(START);
            for (P2PFileInfo info : files) {
                InputStream file = new FileInputStream(info.path);
                try {
                    // Progress is posted to the main thread, where percent is written, so
                    // callbacks always see it set.
                    copy(file, out, info, percent -> mainHandler.post(() -> {
                        info.percent = percent;
                        callback.OnSending(info);
                    }));
                } finally {
                    file.close();
                }
            }
            out.flush();
            // Success is reported only after the receiver confirms it saved everything.
            if (in.read() != DONE) {
                throw new IOException("receiver did not confirm");
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.AfterSending(to);
                }
            });
        } catch (IOException e) {
            LogTag.d("send to " + to.ip + " ended: " + e.getMessage());
            removed(to);
            // Once stopped, a send that fails is not reported as aborted.
            if (running) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.AbortSending(to);
                    }
                });
            }
        } finally {
            // Runs on success and failure, so stop never closes a socket that has already
            // finished.
            sockets.remove(socket);
            close(socket);
        }
    }

    private void receive(final ReceiveFile_Callback callback) {
        final P2PNeighbor from = new P2PNeighbor();
        Socket socket = connectToSender();
        if (socket == null) {
            return;
        }
        from.ip = socket.getInetAddress().getHostAddress();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(me.alias);
            out.flush();
            from.alias = in.readUTF();
            found(from);
            File dir = getSaveDir();
            // The count sizes the array; each entry is read in the order the sender wrote it.
            final P2PFileInfo[] infos = new P2PFileInfo[in.readInt()];
            for (int i = 0; i < infos.length; i++) {
                P2PFileInfo info = new P2PFileInfo();
                // Only the last path part is kept, so "a/b/c.jpg" is saved as "c.jpg" inside the
                // save folder.
                info.name = new File(in.readUTF()).getName();
                info.type = in.readInt();
                info.size = in.readLong();
                info.path = new File(dir, info.name).getAbsolutePath();
                infos[i] = info;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A true answer accepts at once; otherwise ackReceive must be called later,
                    // and until then this thread waits below.
                    if (callback.QueryReceiving(from, infos)) {
                        ackReceive();
                    }
                }
            });
            // The sender marks the start once accepted, or closes when it stops first.
            if (in.read() != START) {
                throw new IOException("sender stopped");
            }
            // The timeout is set only after START, so waiting for the user has no limit, but a
            // read stalled for 30 seconds during the transfer throws and aborts.
            socket.setSoTimeout(TRANSFER_TIMEOUT);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.BeforeReceiving(from, infos);
                }
            });
            // The folder is made only once the transfer has started.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            for (P2PFileInfo info : infos) {
                // A file already there with the same name is overwritten.
                OutputStream file = new FileOutputStream(info.path);
                try {
                    copy(in, file, info, percent -> mainHandler.post(() -> {
                        info.percent = percent;
                        callback.OnReceiving(info);
                    }));
                } finally {
                    file.close();
                }
            }
            // Written only after every file has been fully copied and closed.
            out.write(DONE);
            out.flush();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.AfterReceiving();
                }
            });
        } catch (IOException e) {
            LogTag.d("receive ended: " + e.getMessage());
            // Nothing is reported after cancelReceive or stop; otherwise the sender counts as
            // lost.
            if (!receiveCancelled && running) {
                removed(from);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.AbortReceiving(REASON_SENDER_STOPPED, from.alias);
                    }
                });
            }
        } finally {
            close(socket);
        }
    }

    private Socket connectToSender() {
        // Each pass rereads the gateway; when it is unknown or the 3-second connect fails, the
        // loop sleeps a second and retries.
        while (running && !receiveCancelled) {
            String gateway = WifiUtils.getAccessPointIpAddress(context);
            if (gateway != null) {
                Socket socket = new Socket();
                // Stored before connect so cancelReceive or stop can close an attempt still in
                // progress.
                receiveSocket = socket;
                try {
                    socket.connect(new InetSocketAddress(gateway, PORT), 3000);
                    return socket;
                } catch (IOException e) {
                    LogTag.d("sender not there yet: " + e.getMessage());
                    close(socket);
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt returns null, and receive then ends without any callback.
                return null;
            }
        }
        return null;
    }

    /** Copies info.size bytes, telling the progress each whole percent. */
    private static void copy(InputStream in, OutputStream out, P2PFileInfo info, Progress progress) throws IOException {
        // Each read is capped at the bytes still owed, so the next file's bytes stay in the
        // stream.
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int percent = -1;
        while (done < info.size) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, info.size - done));
            if (read < 0) {
                throw new IOException("stream ended early");
            }
            out.write(buffer, 0, read);
            done += read;
            // For a 200000-byte file read in full 64 KiB chunks, the reports are 32, 65, 98 and
            // 100.
            int now = (int) (done * 100 / info.size);
            if (now != percent) {
                percent = now;
                progress.at(percent);
            }
        }
        // An empty file skips the loop, so 100 is reported here.
        if (info.size == 0) {
            progress.at(100);
        }
    }

    private interface Progress {
        void at(int percent);
    }

    private void found(final P2PNeighbor neighbor) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The sender passes a null callback to start, so this check keeps that case
                // working.
                if (neighborCallback != null) {
                    neighborCallback.Neighbor_Found(neighbor);
                }
            }
        });
    }

    private void removed(final P2PNeighbor neighbor) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (neighborCallback != null) {
                    neighborCallback.Neighbor_Removed(neighbor);
                }
            }
        });
    }

    /**
     * Close errors are only logged, so stop and the finally blocks keep closing the remaining
     * sockets.
     */
    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            LogTag.d("close: " + e.getMessage());
        }
    }
}
