/*
 * Reads lines from the server socket on its own thread and hands each to IrcClient.handleLine,
 * sending a PING when a read times out. When reading ends, it closes the socket and reports
 * onDisconnected, unless shutdown stopped it.
 */
package es.dradato.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

/**
 * Reads a socket and feeds it to the client.
 */
public class SocketReaderThread extends Thread {

	private IrcClient connection = null;
	private Socket socket = null;
	private BufferedReader reader = null;
	private BufferedWriter writer = null;
	private volatile boolean running = true;
	private volatile boolean stopped = false;

	SocketReaderThread(IrcClient connection, Socket socket, BufferedReader reader, BufferedWriter writer) {
		this.connection = connection;
		this.socket = socket;
		this.reader = reader;
		this.writer = writer;
		this.setName(SocketReaderThread.class + "-Thread");
	}

	/**
	 * stopped is set before the socket is closed, so when the reading thread fails on the closed
	 * socket it sees the flag and skips onDisconnected.
	 */
	public void shutdown(){
		try {
			stopped = true;
			socket.close();
			running = false;
		}catch (Exception ex){}
	}


	boolean isRunning(){
		return running;
	}
	void sendLine(String line) {
		WriterThread.writeLine(connection, writer, line);
	}

	@Override
	public void run() {
		boolean running = true;
		while (running) {
			try {
				try {
					String line;
					// A null line means the server closed the stream, which ends the outer loop. A
					// failure inside handleLine is only logged, and reading goes on with the next
					// line.
					while ((line = reader.readLine()) != null) {
						try {
							connection.handleLine(line);
						} catch (Throwable t) {
							final StringWriter result = new StringWriter();
							final PrintWriter printWriter = new PrintWriter(result);
							t.printStackTrace(printWriter);
							printWriter.flush();
							Log.w(SocketReaderThread.class.getSimpleName(), result.toString());
						}
					}
					running = false;
				} catch (InterruptedIOException iioe) {
					// Read timed out: keep the connection alive
					sendLine("PING " + (System.currentTimeMillis() / 1000));
				}
			} catch (Exception e) {
				// Any other read error ends the thread.
				break;
			}
		}
		try {
			this.socket.close();
		} catch (Exception ex) {
		}
		if (!stopped) {
			this.running = false;
			this.connection.onDisconnected();
		}
	}
}
