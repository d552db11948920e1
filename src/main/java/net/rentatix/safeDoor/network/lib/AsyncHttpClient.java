package net.rentatix.safeDoor.network.lib;

/**
 * The app's HTTP client: loopj's AsyncHttpClient, which keeps the session cookie between calls.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
