package net.rentatix.safeDoor.network.lib;

/**
 * Form fields of a request (loopj's RequestParams).
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
