package com.cyretra.boxingcoach3d;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
