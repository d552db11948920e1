package net.rentatix.safeDoor.network.lib;

/**
 * Receives a file whose content type is one of the allowed ones (loopj's BinaryHttpResponseHandler).
 */
public abstract class BinaryHttpResponseHandler extends com.loopj.android.http.BinaryHttpResponseHandler {

	/**
	 * An answer whose content type matches none of these goes to onFailure, not onSuccess.
	 */
	public BinaryHttpResponseHandler(String[] allowedContentTypes) {
		super(allowedContentTypes);
	}
}
