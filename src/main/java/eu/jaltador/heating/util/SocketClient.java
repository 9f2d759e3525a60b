/*
 * Sends one request to a server over TCP port 6557 and reports on the main thread whether the
 * reply was a success status. connect starts a background thread that opens the socket, wraps the
 * payload and optional topic with buildMessage, frames the result with frameMessage, then reads
 * and verifies one framed reply in sendAndReceive. Frames in both directions start with 'Z', carry
 * a two-byte length and end with a CRC32 over the length and payload, with the checksum bytes
 * reversed. The opened socket is kept in a field that close releases.
 */
package eu.jaltador.heating.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class SocketClient {
    private static eu.jaltador.heating.api.Logger LOG = eu.jaltador.heating.api.Logger.getLogger(SocketClient.class);

    /**
     * Connection attempts per request; only timeouts use up an attempt.
     */
    private final int maxAttempts = 4;
    private Socket socket;

    private Socket openSocket(String serviceUrl, int port) throws IOException {
        int timeOut = 60 * 1000;
        Socket socket;

        // Each attempt resolves the host again and waits up to 60 seconds; any IOException other
        // than a timeout, such as an unknown host or a refused connection, propagates at once
        // without further tries.
        for( int i = 0; i < maxAttempts ; i++) {
            try {
                InetAddress serverAddr = InetAddress.getByName(serviceUrl);
                InetSocketAddress sockaddr = new InetSocketAddress(serverAddr, port);

                socket = new Socket();
                socket.connect(sockaddr, timeOut);
                return socket;
            } catch (SocketTimeoutException e) {
                LOG.debug("Timed out waiting for the socket");
                e.printStackTrace();
            }
        }
        // Reached only after all four attempts timed out, which takes about four minutes in the
        // worst case.
        throw new IOException();
    }


    private boolean handleStatusResponse(byte[] data) {
        LOG.debug("handleStatusRequestResponse()");
        // Missing data, or no open socket, also counts as failure.
        if (data == null ||  socket == null) return false;

        // Status replies carry the result in the byte after the type byte: 0 means success, and 1
        // or any other value means failure.
        switch(data[1]) {
            case 0: return true;
            case 1: return false;
        }
        return false;
    }

    /**
     * Puts a single header byte in front of the joined parts.
     */
    private byte[] joinWithByte(byte header, byte[]... parts) {
        byte[] array = { header };
        return concatArrays(array, parts);
    }

    private byte[] sendAndReceive(Socket socket, byte[] data) throws IOException {
        OutputStream os = socket.getOutputStream();
        DataInputStream dis = new DataInputStream(socket.getInputStream());

        os.write(data);
        os.flush();

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b)).append(" ");
        }

        LOG.debug("message sent: " + sb.toString());

        // The reply must begin with 'Z'; anything else aborts the exchange with an IOException
        // before more bytes are read.
        byte startByte = dis.readByte();
        if(startByte != (byte)'Z') {
            String startByteInHex = String.format("%02X", startByte);
            LOG.debug("startByteInHex: " + startByteInHex);
            throw new IOException("server sent packet had wrong start field " + startByteInHex);
        }

        byte[] length = { dis.readByte(), dis.readByte() };
        // The length is two little-endian bytes read as unsigned; for example, 2C 01 gives 0x012C
        // = 300, and the mask keeps values above 32767 from turning negative.
        int payloadLength = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;

        byte[] payload = new byte[payloadLength];

        // readByte blocks until each byte arrives and throws EOFException if the stream ends
        // early.
        for (int i = 0; i < payloadLength; i++) {
            payload[i] = dis.readByte();
        }

        byte[] checkSumBytes = new byte[4];
        // A read that returns fewer than four bytes is rejected, not retried.
        int len = dis.read(checkSumBytes, 0, 4);
        if(len != 4) {
            throw new IOException("checksum size was " + len + " bytes, but should have been 4");
        }

        // Checksum bytes arrive least significant first; reversing them lets the big-endian getInt
        // read them, so wire bytes 78 56 34 12 become 0x12345678, and the mask makes the value
        // unsigned so it can be compared with CRC32.getValue.
        AppUtils.reverseBytes(checkSumBytes);
        String checkSum = AppUtils.bytesToHex(checkSumBytes);
        long receivedCheckSum = ByteBuffer.wrap(checkSumBytes).getInt() & 0xFFFFFFFFL;
        // The CRC covers the two raw length bytes plus the payload, not the start byte.
        byte[] checkSumData = concatArrays(length, payload );

        Checksum checksum = new CRC32();
        checksum.update(checkSumData, 0, checkSumData.length);
        String calculateCheckSum = Long.toHexString(checksum.getValue());

        if(checksum.getValue() != receivedCheckSum) {
            throw new IOException("checksum is " + calculateCheckSum + " but should have been " + checkSum);
        }

        StringBuilder receivedHex = new StringBuilder();
        for (byte b : payload) {
            receivedHex.append(String.format("%02X", b)).append(" ");
        }
        LOG.debug("message received: "+receivedHex.toString());
        return payload;
    }


    private byte[] buildMessage(byte[] packetType, byte[] payload) {

        // A zero byte is appended to the payload, and the length prefix counts it; for example, a
        // 3-byte payload gives 4 bytes of contents.
        byte[] contents = concatArrays( payload, new byte[][] { { (byte) 0 } });
        byte[] contentLength = AppUtils.toSingleByte(contents.length);
        byte[] packetTypeLength = AppUtils.toSingleByte(packetType.length);
        byte[] data;

        // With an empty topic, the topic length and topic are left out, giving 0x02, length,
        // contents; otherwise they follow the contents.
        if (packetType.length == 0) {
            data = joinWithByte((byte) 2, new byte[][] { contentLength, contents });
        } else {
            data = joinWithByte((byte) 2, new byte[][] { contentLength, contents, packetTypeLength, packetType});
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b)).append(" ");
        }

        LOG.debug("constructed message: "+sb.toString());
        return data;
    }

    /**
     * Copies first and then each further array, in order, into one new array sized to their total
     * length.
     */
    private byte[] concatArrays(byte[] first, byte[]... arrayN) {
        int resultLength = first.length;
        for (byte[] arrayX : arrayN) {
            resultLength += arrayX.length;
        }

        byte[] resultArray = new byte[resultLength];
        System.arraycopy(first, 0, resultArray, 0, first.length);
        int offset = first.length;

        for (byte[] arrayX : arrayN) {
            System.arraycopy(arrayX, 0, resultArray, offset, arrayX.length);
            offset += arrayX.length;
        }

        return resultArray;
    }

    private byte[] frameMessage(byte[] payload) {

        // The length prefix and payload are hashed together, matching how sendAndReceive checks
        // replies.
        byte[] length = AppUtils.toShortBytes(payload.length);
        byte[] data = new byte[length.length + payload.length];
        System.arraycopy(length, 0, data, 0, length.length);
        System.arraycopy(payload, 0, data, length.length, payload.length);

        Checksum checksum = new CRC32();
        checksum.update(data, 0, data.length);
        // Eight zero-padded hex digits give the CRC most significant first; the bytes are then
        // reversed before being appended, mirroring the reversal applied to received checksums.
        String hex = String.format("%08X", checksum.getValue());
        byte[] crc = AppUtils.hexToBytes(hex);
        AppUtils.reverseBytes(crc);
        // Final frame: 'Z', length, payload, checksum.
        data = joinWithByte((byte)'Z', new byte[][] {data, crc});

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b)).append(" ");
        }

        LOG.debug("sending: "+sb.toString());
        return data;
    }

    public void close() {
        // The field is cleared only when closing succeeds; after an IOException it still holds the
        // old socket.
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                LOG.error("closeConnection()", e);
            }

        }
    }

    /**
     * Returns at once; all network work runs on a new background thread, and the callback, which
     * may be null, runs on the main looper.
     */
    public void connect(final String host, final byte[] topic, final byte[] payload, final Callback callback) {
        LOG.debug("Connect()");

        Thread thread = new Thread(new Runnable() {
            @Override

            public void run() {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                try {

                    // The socket is stored in the shared field, so close can release it and
                    // handleStatusResponse sees it as open.
                    socket = openSocket(host, 6557);
                    byte[] message = buildMessage(topic, payload);
                    byte[] arrayToSend = frameMessage(message);
                    byte[] responseData = sendAndReceive(socket, arrayToSend);

                    LOG.debug("Response: " + AppUtils.formatHex(responseData));
                    // Only a reply whose first byte is 3 is handled as a status reply; for any
                    // other reply, no callback is posted.
                    if (responseData != null && responseData[0] == 3) {

                        final boolean ok = handleStatusResponse(responseData);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) { if (ok) { callback.onSuccess(); } else { callback.onFailure(); } }
                            } }
                        );
                    }
                } catch (EOFException ex) {
                    // EOFException is caught before IOException because it is a subclass; a reply
                    // cut short and any other I/O error both end in onFailure.
                    LOG.error("connect()", ex);
                    mainHandler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             if (callback != null) {
                                                 callback.onFailure();
                                             }
                                         }
                                     }
                    );
                } catch (IOException e) {
                    LOG.error("sendInfo", e);
                    mainHandler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             if (callback != null) {
                                                 callback.onFailure();
                                             }
                                         }
                                     }
                    );
                }
            }
        });
        thread.start();
    }




    /**
     * Result of connect, delivered on the main thread: onSuccess for status 0, onFailure
     * otherwise.
     */
    public interface Callback {
        void onSuccess();
        void onFailure();
    }
}
