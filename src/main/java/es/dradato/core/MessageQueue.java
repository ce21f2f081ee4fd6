/*
 * Blocking first-in, first-out queue: enqueue appends and wakes one waiting thread, while dequeue
 * waits while empty and returns the oldest item, or null when its wait is interrupted.
 */
package es.dradato.core;

import java.util.Vector;

/**
 * Represents a client's message queue.
 */
public class MessageQueue {

	private final Vector items = new Vector();

	MessageQueue() {
	}

	public void enqueue(Object item) {
		synchronized (this.items) {
			this.items.addElement(item);
			this.items.notify();
		}
	}

	Object dequeue() {
		synchronized (this.items) {
			while (this.items.size() == 0) {
				try {
					this.items.wait();
				} catch (InterruptedException ie) {
					return null;
				}
			}
			Object object;
			try {
				object = this.items.firstElement();
				this.items.removeElementAt(0);
				return object;
			} catch (ArrayIndexOutOfBoundsException ae) {
				throw new InternalError("ERROR 555.");
			}
		}
	}
}
