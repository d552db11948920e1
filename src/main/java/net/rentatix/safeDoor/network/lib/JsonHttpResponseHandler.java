package net.rentatix.safeDoor.network.lib;

import android.content.Context;

/**
 * Receives a JSON answer on the screen's main thread (loopj's JsonHttpResponseHandler).
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
	/**
	 * Kept in a field that subclasses can read.
	 */
	protected Context context;

	public JsonHttpResponseHandler(Context context) {
		this.context = context;
	}
}
