/*
 * Sends queued lines one at a time, pausing a second before each dequeue, and supplies writeLine,
 * which the reader thread also uses. A null from the queue or an interrupt ends the loop.
 */
package es.dradato.core;

import java.io.BufferedWriter;

/**
 * Implements a thread that writes outgoing messages.
 */
public class WriterThread extends Thread {

	private IrcClient connection = null;

	private MessageQueue queue = null;

	WriterThread(IrcClient connection, MessageQueue queue) {
		this.connection = connection;
		this.queue = queue;
		this.setName(WriterThread.class + "-Thread");
	}

	static void writeLine(IrcClient connection, BufferedWriter writer, String line) {
		// Lines are cut to bufferSize minus 2 so the CRLF fits; with 512 a line keeps 510
		// characters. The lock on writer keeps the lines of both threads from interleaving.
		if (line.length() > connection.getBufferSize() - 2) {
			line = line.substring(0, connection.getBufferSize() - 2);
		}

		synchronized (writer) {
			try {
				writer.write(line + "\r\n");
				writer.flush();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void run() {
		boolean running = true;
		while (running) {
			try {
				Thread.sleep(1000);
				String line = (String) this.queue.dequeue();
				if (line != null) {
					this.connection.sendRaw(line);
				} else {
					running = false;
				}
			} catch (InterruptedException ie) {
				break;
			}
		}
	}
}
