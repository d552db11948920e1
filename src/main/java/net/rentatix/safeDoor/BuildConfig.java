package net.rentatix.safeDoor;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
