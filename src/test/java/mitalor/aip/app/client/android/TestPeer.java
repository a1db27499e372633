package mitalor.aip.app.client.android;

import static org.junit.Assert.assertEquals;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import mitalor.aip.app.client.android.telegram.Telegram;

/** The server's side in the tests: reads the client's telegrams and answers with the project's own telegram classes. */
class TestPeer implements Closeable {
    private final ServerSocket server = new ServerSocket();
    private Socket socket;
    private DataInputStream in;

    TestPeer() throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 28207));
        server.setSoTimeout(15000);
    }

    /** Waits for the client's next connection. */
    TestPeer accept() throws IOException {
        if (socket != null)
            socket.close();
        socket = server.accept();
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        return this;
    }

    Telegram read() throws IOException {
        byte[] header = new byte[14];
        in.readFully(header);
        byte[] telegram = new byte[14 + Helper.ParseDotNetByteArraySize4ToInt(new byte[] { header[8], header[9], header[10], header[11] })];
        System.arraycopy(header, 0, telegram, 0, 14);
        in.readFully(telegram, 14, telegram.length - 14);
        return new Telegram(telegram);
    }

    /** Reads the next telegram, which must carry the given command. */
    Telegram expect(int command) throws IOException {
        Telegram telegram = read();
        assertEquals(command, telegram.Header().Command());
        return telegram;
    }

    /** True when the client sends nothing within the given time. */
    boolean quietFor(int millis) throws IOException {
        socket.setSoTimeout(millis);
        try {
            read();
            return false;
        } catch (java.net.SocketTimeoutException e) {
            return true;
        } finally {
            socket.setSoTimeout(10000);
        }
    }

    void send(int command, int counter, byte[] data) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(new Telegram(command, counter, data).ToByteArray());
        out.flush();
    }

    /** Sends a telegram in two pieces, the first only part of the header, as a network may deliver it. */
    void sendInTwoPieces(int command, int counter, byte[] data) throws IOException {
        byte[] bytes = new Telegram(command, counter, data).ToByteArray();
        OutputStream out = socket.getOutputStream();
        out.write(bytes, 0, 5);
        out.flush();
        PhoneHost.sleep(300);
        out.write(bytes, 5, bytes.length - 5);
        out.flush();
    }

    /** Answers a request with the same counter. */
    void reply(Telegram request, int command, byte[] data) throws IOException {
        send(command, request.Header().GetTelegramCounter(), data);
    }

    static byte[] guid(String id) {
        return new AppID(id).GetByteInGUIDFormat();
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts)
            length += part.length;
        ByteBuffer all = ByteBuffer.allocate(length);
        for (byte[] part : parts)
            all.put(part);
        return all.array();
    }

    @Override
    public void close() throws IOException {
        if (socket != null)
            socket.close();
        server.close();
    }
}
