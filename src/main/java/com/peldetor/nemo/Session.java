/*
 * Holds a profile's folder, its preferences and a bus of named events; callbacks register for one
 * event name, get an id for removal, and post calls them in registration order.
 */
package com.peldetor.nemo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldetor.nemo.signals.Callback;

import java.io.File;
import java.util.Map;

public class Session {
	private final File profileFolder;
	private final Prefs prefs;
	private final Map<Integer, Map.Entry<String, Callback<?>>> listeners = Maps.newLinkedHashMap();
	/**
	 * Ids count up from 1, one per registration.
	 */
	private int lastListenerId;

	public Session(File profileFolder) {
		this.profileFolder = profileFolder;
		this.prefs = new Prefs(new File(profileFolder, "prefs.properties"));
	}

	public File getProfileFolder() {
		return profileFolder;
	}

	public Prefs getPrefs() {
		return prefs;
	}

	public <T> int addListener(String event, Callback<T> callback) {
		lastListenerId++;
		listeners.put(lastListenerId, Maps.<String, Callback<?>>immutableEntry(event, callback));
		return lastListenerId;
	}

	public void removeListener(int id) {
		listeners.remove(id);
	}

	@SuppressWarnings("unchecked")
	public <T> void post(String event, T data) {
		// a listener may remove itself, or another, while it is called
		for (Map.Entry<Integer, Map.Entry<String, Callback<?>>> listener : Lists.newArrayList(listeners.entrySet())) {
			// Skips listeners removed by an earlier callback in this post; ones added during it
			// wait for the next post.
			if (listener.getValue().getKey().equals(event) && listeners.containsKey(listener.getKey())) {
				((Callback<T>) listener.getValue().getValue()).onEvent(event, data);
			}
		}
	}
}
