package com.galrotor.facebook;

import java.util.LinkedList;

/**
 * Notifies UI components about authentication state
 * as well as anything that is user facing and needs simple notification
 */
public final class FacebookEvents {

	/**
	 * These static lists are emptied only by clear. They are not synchronized.
	 */
	private static LinkedList<FacebookStatusListener> listeners = new LinkedList<FacebookStatusListener>();
	/**
	 * Callbacks are stored but never invoked by this class.
	 */
	private static LinkedList<FacebookCallback> callbacks = new LinkedList<FacebookCallback>();

	/**
	 * Drops every listener and callback registered so far
	 */
	public static void clear() {
		listeners.clear();
		callbacks.clear();
	}

	/**
	 * Register a {@code FacebookCallback}
	 *
	 * @param callback
	 */
	public static void addCallback(FacebookCallback callback) {
		callbacks.add(callback);
	}

	/**
	 * Add a {@code FacebookStatusListener} that will be told about
	 * the success or failure of a previous operation
	 * with a {@code Facebook} object
	 *
	 * @param listener
	 */
	public static void addListener(FacebookStatusListener listener) {
		listeners.add(listener);
	}

	/**
	 * Bring success to the attention of all registered listeners
	 */
	public static void notifySuccess() {
		for (FacebookStatusListener listener : listeners) {
			listener.onSuccess();
		}
	}

	/**
	 * Bring the given {@code message} to the attention of all registered listeners
	 *
	 * @param message
	 */
	public static void notifyMessage(String message) {
		for (FacebookStatusListener listener : listeners) {
			listener.onMessage(message);
		}
	}
}
