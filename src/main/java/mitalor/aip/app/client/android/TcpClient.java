/*
 * Keeps a TCP connection to a configured server from its own thread. run loops until stopped: it
 * reconnects when the socket is missing or closed, writes at most one queued outbound telegram per
 * pass, and turns at most one inbound telegram into an AppCommand for the CoreService. A
 * TcpReceiver thread started on each connect fills _inputQueue, while other threads add outbound
 * telegrams through SendTelegram. CloseTCPSocket sets the stop flag and closes the socket.
 */
package mitalor.aip.app.client.android;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import mitalor.aip.app.client.android.command.AppCommand;
import mitalor.aip.app.client.android.telegram.Telegram;

public class TcpClient implements Runnable
{
	private String _serverAddress;
	private int _serverPort;
	private Socket _tcpSocket;
	private TcpReceiver _receiver;
	private CoreService _service;
	/**
	 * Shared with the TcpReceiver created in ConnectTcpSocket, which fills it; only run drains it.
	 */
	private ThreadSafeQueue<Telegram> _inputQueue = new ThreadSafeQueue<Telegram>();
	/**
	 * Filled by SendTelegram from any thread and drained only by run.
	 */
	private ThreadSafeQueue<Telegram> _outputQueue = new ThreadSafeQueue<Telegram>();
	/**
	 * Volatile so that the run thread sees a stop set by CloseTCPSocket from another thread.
	 */
	private volatile Boolean _stopWorking = false;

	/**
	 * No socket is opened here; run connects on its first pass. Invalid settings are only logged
	 * before returning, and the object is still built.
	 */
	public TcpClient(String serverAddress, 
			  int serverPort, 
			  CoreService service)
		{
			  super();
			  
			  _serverAddress = serverAddress;
			  _serverPort = serverPort;
			  
			  _service = service;
			  
			  Log(Enums.LogLevel.DEBUG, "Create TCP Client Thread");
			  
			  if (_inputQueue.equals(null))
			  {
				  Log(Enums.LogLevel.WARN, "_inputQueue = null");
			  }
			  
			// check server settings
			  try
			  {
				  Log(Enums.LogLevel.DEBUG, "Create TCP socket...");
				  Log(Enums.LogLevel.VERBOSE, "server address " + _serverAddress + " port " + _serverPort);
				  
				  String propError = "";
				 
				  if(_serverAddress == null)
				  {
					  propError = "server address = null";
				  }
				  else if(_serverAddress.equals(""))
				  {
					  propError = "server address is empty";
				  }
				  else if(_serverPort == 0)
				  {
					  propError = "server port = 0";
				  }
				  
				  if (propError != "")
				  {
					  Log(Enums.LogLevel.ERROR, "TcpClient() " + propError);
					  return;
				  }

				  Log(Enums.LogLevel.DEBUG, "Create TCP socket done");
			  }
			  catch (Exception ex)
			  {
				  Log(Enums.LogLevel.ERROR, "TcpClient() " + ex.getMessage());
			  }
		}
	
	@Override
	public void run() 
	{
		try
		{
			// check if not connected, then connect
			// if connected, then send local outputQueue
			// if telegram received, then hand it as command to the service
			
			if (_tcpSocket == null)
			{
				Log(Enums.LogLevel.WARN, "run() _tcpSocket == null");
			}
			
			// outputstream
			DataOutputStream dos = new DataOutputStream( new OutputStream() {
				@Override
				public void write(int oneByte) throws IOException {
				}
			} );
			
			Log(Enums.LogLevel.WARN, "run() _stopWorking=" + _stopWorking);
			
			while (!_stopWorking)
			{
				if(_tcpSocket == null || !_tcpSocket.isConnected() || _tcpSocket.isClosed() )
				{
					try
					{
						// connect
						Log(Enums.LogLevel.WARN, "run(): tcpSocket is not connected");
						
						// ConnectTcpSocket catches its own exceptions, so after a failed connect
						// getOutputStream on the unconnected socket throws and the catch below
						// waits 5 s before the next try.
						ConnectTcpSocket();
						
						Thread.sleep(50);
						OutputStream os = _tcpSocket.getOutputStream();
						dos = new DataOutputStream(os);
					}
					catch (Exception e) 
					{
						// if cannot connect, then sleep 
						Thread.sleep(5000);
						continue;
					}
				}
				
				// check if output QUEUE has data to send
				if (_outputQueue.Size()> 0)
				{
					try
					{
						Log(Enums.LogLevel.VERBOSE, "run(): get first element in _outputQueue ...");
						// The telegram leaves the queue before it is written, so one that fails
						// with IOException is dropped, not queued again.
						Telegram outTelegram = _outputQueue.Dequeue();
						Log(Enums.LogLevel.VERBOSE, "run(): get first element in _outputQueue done");
						
						if (outTelegram.equals(null))
						{
							Log(Enums.LogLevel.WARN, "run(): outTelegram is null");	
						}
						
						if(outTelegram.ToByteArray().equals(null))
						{
							Log(Enums.LogLevel.WARN, "run(): outTelegram.ToByteArray() is null");
						}
						
						Log(Enums.LogLevel.VERBOSE, "run(): dos.write()...");
						dos.write(outTelegram.ToByteArray());
						Log(Enums.LogLevel.VERBOSE, "run(): dos.write() done");
						
						Log(Enums.LogLevel.VERBOSE, "run(): telegram committed");
					}  
					catch (IOException e) 
					{
						Log(Enums.LogLevel.ERROR, "run(): IOException " + e.getMessage());
						// close connection
						_tcpSocket.close();
					}
				}
				
				// Closing the socket in the catch above makes isClosed true, so the next pass
				// reconnects.
				Thread.sleep(50);
				
				// check if input QUEUE has data to handle
				// get telegram --> convert into command
				if (_inputQueue.Size() > 0)
				{
					Telegram inputTelegram = _inputQueue.Dequeue();
					// A command that converts to null is logged but still handed to the service.
					AppCommand inputCommand = Helper.CreateAppCommand(inputTelegram);
					
					if (inputCommand == null)
					{
						Log(Enums.LogLevel.WARN, "run(): " + "command == null");
					}
					
					// add command to input command queue
					_service.AddInputCommand(inputCommand);
				}
				
				Thread.sleep(50);
			
			} // while
			
			 // Closing the socket's stream also closes the socket once the loop stops.
			 if( dos != null )
		     {
				 dos.close();
		     }
		}
		catch (Exception ex)
		{
			try
			{
				Log(Enums.LogLevel.ERROR, "run() " + ex.getMessage());
				_service.HandleError(Enums.ErrorType.Undefined, ex.getMessage());
			}
			catch (Exception ex2)
			{
				Log(Enums.LogLevel.ERROR, "run(): Exception" + ex2.getMessage());
			}
		}
	}
	
	/**
	 * The receiver is stopped first, then the flag ends run's loop, then the socket is closed and
	 * both references cleared. _stopWorking is never reset, so this instance's loop does not run
	 * again.
	 */
	public void CloseTCPSocket()
	{
		Log(Enums.LogLevel.VERBOSE, "CloseTCPSocket()");
		
		// stop tcp receiver thread
		if (_receiver != null)
			_receiver.StopWorking();
		
		_stopWorking = true;
		
		// close tcp socket
		if (_tcpSocket != null)
		{
			if (_tcpSocket.isConnected())
			{
				try {
					_tcpSocket.close();
				} catch (IOException e) {
					Log(Enums.LogLevel.ERROR, "CloseTCPSocket() " + e.getMessage());
				}
			}
			else
			{
				Log(Enums.LogLevel.WARN, "CloseTCPSocket() tcpSocket not connected");
			}
		}
		else
		{
			Log(Enums.LogLevel.WARN, "CloseTCPSocket(): tcpSocket = null");
		}
		
		_receiver = null;
		_tcpSocket = null;
		
		Log(Enums.LogLevel.VERBOSE, "CloseTCPSocket() TCP socket closed");
	}
	
	/**
	 * Broadcasts Connecting, closes any previous socket, then connects a new one with a 5000 ms
	 * timeout. It starts a TcpReceiver thread that fills the shared _inputQueue, then sends setup
	 * when the service is not registered and login otherwise. A timeout is reported through
	 * HandleConnectToServerFailed; other failures are only logged.
	 */
	public void ConnectTcpSocket()
	{
		try
		{
			Log(Enums.LogLevel.DEBUG, "ConnectTcpSocket()");
			
			_service.sendBroadcastConnectionChanged(Enums.ConnectionState.Connecting, _service.getString(R.string.Connecting));
			
			Log(Enums.LogLevel.VERBOSE, "ConnectTcpSocket() _serverAddress = " + _serverAddress + ", _serverPort = " + _serverPort);
			
			// close existing connection
			if (_tcpSocket != null)
			{
				Log(Enums.LogLevel.VERBOSE, "ConnectTcpSocket() TCP socket is not null, so closing socket");
				_tcpSocket.close(); 
			}
			
			Log(Enums.LogLevel.VERBOSE, "ConnectTcpSocket() creating new TCP socket");
			
			_tcpSocket = new Socket();
			
			
			InetSocketAddress socketAddress = new InetSocketAddress(_serverAddress, _serverPort);
			Log(Enums.LogLevel.DEBUG, "ConnectTcpSocket() connecting TCP socket ...");
			_tcpSocket.connect(socketAddress, 5000);
			Log(Enums.LogLevel.DEBUG, "ConnectTcpSocket() connecting TCP socket done");
			
		   _receiver = new TcpReceiver(this, _tcpSocket,  _inputQueue);
		   
		   // start socket receiver thread
		   new Thread(_receiver).start();
		   Thread.sleep(50);
		   
		   //send setup or login
		   if (!_service.Registered())
		   {
			   _service.SendSetup();
		   }
		   else
		   {
			   _service.SendLogin();
		   }
		   
		   Log(Enums.LogLevel.DEBUG, "ConnectTcpSocket() done");
		}
		catch (SocketTimeoutException ste)
		{
			Log(Enums.LogLevel.ERROR, "ConnectTcpSocket(): SocketTimeoutException " + ste.getMessage() + "_serverAddress = " + _serverAddress + ", _serverPort = " + _serverPort);
			_service.HandleConnectToServerFailed();
		}
		catch (Exception ex)
		{
			Log(Enums.LogLevel.ERROR, "ConnectTcpSocket(): SocketTimeoutException " + ex.getMessage());
		}
	}
	
	/**
	 * Routes to the core service at the requested level; without the service, the text goes to the
	 * Android log at debug level whatever level was asked for.
	 */
	private void Log(Enums.LogLevel level, String text)
	{
		if(Helper.coreService == null)
		{
			Log.w(this.getClass().getSimpleName(), "Log(): Helper.coreService = null");
			Log.d(this.getClass().getSimpleName(), text);
			return;
		}
		
		Helper.coreService.Log(level, "TcpClient ", text);
	}
	
	/**
	 * Only enqueues; the telegram is written later by the run loop, and only while a connection
	 * exists.
	 */
	public void SendTelegram(Telegram telegram)
	{
		Log.v(this.getClass().getSimpleName(), "SendTelegram()");
		_outputQueue.Enqueue(telegram);
		Log.v(this.getClass().getSimpleName(), "SendTelegram() done");
	}
	
	/**
	 * Socket.isConnected stays true after close, so isClosed must be checked too.
	 */
	public boolean IsConnected()
	{
		if (_tcpSocket == null)
			return false;
			
		Log.v(this.getClass().getSimpleName(), "IsConnected() _tcpSocket.isConnected()=" + _tcpSocket.isConnected() + " _tcpSocket.isClosed()=" + _tcpSocket.isClosed());
		
		if (_tcpSocket.isConnected() && !_tcpSocket.isClosed() )
			return true;
		else
			return false;
	}
}
