package eu.jaltador.heating.stub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A plain stand-in for the heating controller's WiFi-pairing endpoint, used because the device is
 * hardware. It listens on 127.0.0.1, port 6557 (the port SocketClient fixes), and speaks its frame:
 * 'Z' (0x5A) | length u16 little-endian | payload | CRC32(length bytes + payload) u32 little-endian.
 * Request payload: 0x02 | N | SSID bytes | 0x00 (N counts SSID and the 0x00) | [K | K encrypted
 * password bytes] (the K part is absent for an empty password). The password is decrypted the way
 * CryptoUtils encrypts it: SHA-256 of the HWID this device is started with, first 16 bytes the AES
 * key, last 16 bytes the IV, AES/CBC/PKCS5Padding.
 * Reply payload: 0x03 | status, status 0 = accepted, 1 = refused (bad CRC, malformed message, empty
 * SSID, password that does not decrypt with the HWID). Each reply is written in one write.
 */
public class DeviceServer {

    public static final int PORT = 6557;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private String hwid;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final List<Socket> clients = new ArrayList<>();

    private volatile String ssid;
    private volatile String password;
    private final AtomicInteger requestCount = new AtomicInteger();
    private final AtomicInteger acceptedCount = new AtomicInteger();

    /** Starts listening; the HWID is the one the device is configured with (it keys the password). */
    public synchronized void start(String hwid) throws IOException {
        this.hwid = hwid;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        final ServerSocket listening = serverSocket;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket client = listening.accept();
                        synchronized (clients) {
                            clients.add(client);
                        }
                        Thread handler = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "DeviceServer-connection");
                        handler.setDaemon(true);
                        handler.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "DeviceServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Closes the listening socket and every open connection. */
    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        serverSocket = null;
        acceptThread = null;
    }

    /** SSID of the last well-formed request (null before one). */
    public String getSsid() {
        return ssid;
    }

    /** Decrypted password of the last well-formed request ("" when it carried none, null when it did
     *  not decrypt with the HWID). */
    public String getPassword() {
        return password;
    }

    /** Frames received so far, accepted or refused. */
    public int getRequestCount() {
        return requestCount.get();
    }

    /** Requests accepted so far. */
    public int getAcceptedCount() {
        return acceptedCount.get();
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                byte start;
                try {
                    start = in.readByte();
                } catch (EOFException e) {
                    break;
                }
                if (start != (byte) 'Z') {
                    break; // not a frame: drop the connection
                }
                byte[] length = new byte[2];
                in.readFully(length);
                int payloadLength = (length[0] & 0xFF) | ((length[1] & 0xFF) << 8);
                byte[] payload = new byte[payloadLength];
                in.readFully(payload);
                byte[] crcBytes = new byte[4];
                in.readFully(crcBytes);
                long received = (crcBytes[0] & 0xFFL) | ((crcBytes[1] & 0xFFL) << 8)
                        | ((crcBytes[2] & 0xFFL) << 16) | ((crcBytes[3] & 0xFFL) << 24);
                requestCount.incrementAndGet();

                boolean ok = received == crc(length, payload) && handleRequest(payload);
                if (ok) {
                    acceptedCount.incrementAndGet();
                }
                out.write(frame(new byte[]{3, (byte) (ok ? 0 : 1)}));
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    /** Parses a WiFi-credentials request, recording SSID and password; true when it is well formed,
     *  the SSID is not empty and the password (if any) decrypts with the HWID. */
    private boolean handleRequest(byte[] m) {
        if (m.length < 2 || m[0] != 2) {
            return false;
        }
        int n = m[1] & 0xFF;
        if (n < 1 || 2 + n > m.length || m[1 + n] != 0) {
            return false;
        }
        ssid = new String(m, 2, n - 1, UTF8);
        password = "";
        int pos = 2 + n;
        if (pos < m.length) {
            int k = m[pos] & 0xFF;
            if (pos + 1 + k != m.length) {
                password = null;
                return false;
            }
            password = decrypt(hwid, Arrays.copyOfRange(m, pos + 1, m.length));
        }
        return !ssid.isEmpty() && password != null;
    }

    /** Inverse of CryptoUtils.encrypt; null when the bytes were not encrypted with this HWID. */
    static String decrypt(String hwid, byte[] encrypted) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(hwid.getBytes(UTF8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
            return new String(cipher.doFinal(encrypted), UTF8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static long crc(byte[] length, byte[] payload) {
        CRC32 crc = new CRC32();
        crc.update(length, 0, length.length);
        crc.update(payload, 0, payload.length);
        return crc.getValue();
    }

    private static byte[] frame(byte[] payload) {
        byte[] length = {(byte) (payload.length & 0xFF), (byte) ((payload.length >>> 8) & 0xFF)};
        long crc = crc(length, payload);
        byte[] out = new byte[1 + 2 + payload.length + 4];
        out[0] = 'Z';
        out[1] = length[0];
        out[2] = length[1];
        System.arraycopy(payload, 0, out, 3, payload.length);
        for (int i = 0; i < 4; i++) {
            out[3 + payload.length + i] = (byte) ((crc >>> (8 * i)) & 0xFF);
        }
        return out;
    }
}
