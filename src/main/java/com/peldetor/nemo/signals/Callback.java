/*
 * Handler that Session.post calls with the event name and its data.
 */
package com.peldetor.nemo.signals;

public interface Callback<T> {
	public void onEvent(String event, T data);
}
