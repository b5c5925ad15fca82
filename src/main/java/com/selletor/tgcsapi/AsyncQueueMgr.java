package com.selletor.tgcsapi;

import java.util.LinkedList;

/**
 * Worker queue: one thread runs the pushed items in order through work(T), waiting while there
 * are none.
 */
public abstract class AsyncQueueMgr<T> {
	private final LinkedList<T> queue = new LinkedList<T>();
	private final Object queueEmptyNotifier = new Object();
	private Thread worker = null;
	private boolean terminated = false;
	private boolean working = false;
	/** Set by stopRetries to end the retry loop of the item being worked. */
	protected volatile boolean bStopRetries = false;

	/**
	 * @param timeout the caller's id for this queue (TGCSMPOSDevice passes its instance id).
	 */
	public AsyncQueueMgr(int timeout) {
	}

	protected abstract void work(T t);

	/**
	 * Starts the worker at most once. Later calls do nothing, even after the worker has ended,
	 * because worker stays set.
	 */
	public synchronized void start() {
		if (worker == null) {
			worker = new Thread(new Runnable() {
				public void run() {
					T item;
					while ((item = next()) != null) {
						work(item);
						finished();
					}
				}
			}, "AsyncQueueMgr");
			worker.start();
		}
	}

	/**
	 * Blocks until an item arrives or terminate is called. Terminate wins, so queued items are
	 * then never worked. An interrupt also ends the worker.
	 */
	private synchronized T next() {
		while (queue.isEmpty() && !terminated) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		if (terminated) {
			return null;
		}
		// Items pushed after stopRetries may retry again.
		bStopRetries = false;
		// Set under the same lock as the poll, so getQueueSize never reads 0 between taking an
		// item and working it.
		working = true;
		return queue.poll();
	}

	private synchronized void finished() {
		working = false;
		notifyIfEmpty();
	}

	/**
	 * Takes queueEmptyNotifier while the caller holds this queue's lock. The lock order is queue,
	 * then notifier.
	 */
	private void notifyIfEmpty() {
		if (getQueueSize() == 0) {
			synchronized (queueEmptyNotifier) {
				queueEmptyNotifier.notifyAll();
			}
		}
	}

	public synchronized void push(T t) {
		queue.add(t);
		// Wakes the worker waiting in next().
		notifyAll();
	}

	/** Drops the items not started yet. */
	public synchronized void flush() {
		// The item being worked is kept, so waiters are notified only once it finishes.
		queue.clear();
		notifyIfEmpty();
	}

	public synchronized void terminate() {
		// A work() in progress is not interrupted. The worker stops after it.
		terminated = true;
		notifyAll();
	}

	public void stopRetries() {
		// Reset by next() when the following item starts, so it only affects the current one.
		bStopRetries = true;
	}

	/** The items not finished yet, the one being worked included. */
	public synchronized int getQueueSize() {
		return queue.size() + (working ? 1 : 0);
	}

	/** Notified each time the queue drains. */
	public Object getQueueEmptyNotifier() {
		return queueEmptyNotifier;
	}
}
