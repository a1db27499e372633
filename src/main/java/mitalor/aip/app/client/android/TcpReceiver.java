package mitalor.aip.app.client.android;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import mitalor.aip.app.client.android.telegram.Header;
import mitalor.aip.app.client.android.telegram.Telegram;

/**
 * Reads telegrams from the socket and puts each one, header plus body, into the shared queue. Runs
 * until StopWorking() is called, the socket no longer reports connected, or a read fails or meets
 * the end of the stream; then it closes the socket.
 */
public class TcpReceiver implements Runnable
{
    private Socket _socket;
    private InputStream _socketInput;
    private ThreadSafeQueue<Telegram> _inputQueue;
    private ByteArrayOutputStream _readingBuffer = new ByteArrayOutputStream();
    private volatile Boolean _stopWorking = false;

    public TcpReceiver(TcpClient tcpClient, Socket tcpSocket, ThreadSafeQueue<Telegram> receivingQueue)
    {
        Log(Enums.LogLevel.DEBUG, "creating TcpReceiver " + hashCode());
        this._socket = tcpSocket;
        this._inputQueue = receivingQueue;

        try
        {
            Log(Enums.LogLevel.DEBUG, "get input stream");
            // If this fails, the error is logged and _socketInput stays null; run then closes the
            // socket.
            _socketInput = _socket.getInputStream();
        }
        catch (IOException ex)
        {
            Log(Enums.LogLevel.DEBUG, "TcpReceiver() " + ex.getMessage());
        }

        Log(Enums.LogLevel.DEBUG, "creating TcpReceiver done");
    }

    @Override
    public void run()
    {
        byte[] telegramSizeBytes = new byte[4];
        // AIP Message Header:
        byte[] buffer = new byte[Header.Length];
        int bytesRead = 0;
        while (!this._stopWorking && this._socket.isConnected())
        {
            try
            {
                if (_socketInput == null)
                    throw new IOException("run(): _socketInput == null");

                // A header may come in pieces: bytesRead keeps the part read so far.
                int headerRead = _socketInput.read(buffer, bytesRead, buffer.length - bytesRead);
                if (headerRead < 0) // end of stream: the server closed the connection
                    throw new EOFException("connection closed by the server");
                bytesRead += headerRead;
                if (bytesRead < Header.Length) // less than a complete header, wait and read the rest
                {
                    Thread.sleep(100);
                }
                else
                {
                    Log(Enums.LogLevel.VERBOSE, "run(): " + bytesRead + " bytes read");
                    bytesRead = 0;
                    // bytes 8..11 of the header hold the size of the telegram body
                    telegramSizeBytes[0] = buffer[Header.Pos_DataLength];
                    telegramSizeBytes[1] = buffer[Header.Pos_DataLength + 1];
                    telegramSizeBytes[2] = buffer[Header.Pos_DataLength + 2];
                    telegramSizeBytes[3] = buffer[Header.Pos_DataLength + 3];
                    // A negative size raises an IOException, which ends the connection as a failed
                    // read does: the stream cannot be read in step any more.
                    int size = Helper.ParseDotNetByteArraySize4ToInt(telegramSizeBytes);
                    if (size < 0)
                        throw new IOException("invalid telegram size " + size);

                    // The buffer is reused for every telegram, so it must be emptied before this
                    // header is written.
                    _readingBuffer.reset();
                    _readingBuffer.write(buffer);

                    // read the body in pieces so memory only grows with the data actually received
                    byte[] receivedTelegramBytes = new byte[Math.min(size, 8192)];
                    int remaining = size;
                    while (remaining > 0)
                    {
                        int count = _socketInput.read(receivedTelegramBytes, 0, Math.min(remaining, receivedTelegramBytes.length));
                        // At end of stream the telegram is incomplete: it is dropped and the
                        // connection ends.
                        if (count < 0)
                            throw new EOFException("connection closed inside a telegram");
                        _readingBuffer.write(receivedTelegramBytes, 0, count);
                        remaining -= count;
                    }

                    Log(Enums.LogLevel.DEBUG, "save telegram in queue");
                    // toByteArray returns a copy, so resetting the buffer for the next telegram
                    // does not alter this one.
                    this._inputQueue.Enqueue(new Telegram(_readingBuffer.toByteArray()));
                    Log(Enums.LogLevel.DEBUG, "telegram saved");

                    Thread.sleep(40);
                }
            }
            catch (IOException ex)
            {
                Log(Enums.LogLevel.ERROR, "run(): IOException " + ex.getMessage());
                StopWorking();

                try
                {
                    Log(Enums.LogLevel.WARN, "run(): closing socket");
                    this._socket.close();
                } catch (IOException ex2)
                {
                    Log(Enums.LogLevel.ERROR, "run(): IOException " + ex2.getMessage());
                }
            }
            catch (Exception ex)
            {
                Log(Enums.LogLevel.ERROR, "run(): " + ex.getMessage());
            }
        }
        Log(Enums.LogLevel.VERBOSE, "run(): _stopWorking=" + _stopWorking);
        Log(Enums.LogLevel.VERBOSE, "run(): _socket.isConnected()=" + this._socket.isConnected());
        Log(Enums.LogLevel.VERBOSE, "run(): stopped");
    }

    /**
     * Only sets the flag that the loop checks before each read. A read already blocking is not
     * interrupted.
     */
    public void StopWorking()
    {
        Log(Enums.LogLevel.DEBUG, "StopWorking()");
        _stopWorking = true;
    }

    /**
     * Falls back to the Android log when Helper.coreService is not set.
     */
    private void Log(Enums.LogLevel logLevel, String message)
    {
        if (Helper.coreService == null)
        {
            android.util.Log.w(getClass().getSimpleName(), "Helper.coreService = null");
            android.util.Log.d(getClass().getSimpleName(), message);
            return;
        }
        Helper.coreService.Log(logLevel, "TcpReceiver " + hashCode(), message);
    }
}
