/*
 * Wraps this object's monitor so threads can wait on it and be woken; initEvent wakes every
 * waiting thread.
 */
package com.android.generalprint.print;

public class LockEvent {

	/**
	 * Callers must already hold this object's lock; an interrupt simply ends the wait.
	 */
	public void waitEvent() {
		try {
			wait();
		} catch (InterruptedException ex) {

		}
	}

	public void notifyEvent() {
		notify();
	}

	public void notifyAllEvent() {
		notifyAll();
	}

	public void initEvent() {
		synchronized (this) {
			notifyAllEvent();
		}
	}
}
