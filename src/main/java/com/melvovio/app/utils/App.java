/*
 * Holds process-wide static settings shared across the app, and lazily loads the app token from
 * the local "app" table row whose id equals id.
 */
package com.melvovio.app.utils;

import android.graphics.Color;
import android.hardware.Camera;

import com.melvovio.app.utils.database.DB;

public class App {

	public static boolean tablet = false;
	public static String notify = "";
	public static Camera camera;

	public static int notifycolor = Color.WHITE;
	public static int defaultnoticolor = Color.argb(170, 34, 34, 34);

	public static String id = "7855";
	public static String typeid = "7855";

	private static String token;

	/**
	 * The token is read from the database on the first call only and then cached, so changing id
	 * afterwards does not reload it.
	 */
	public static String getToken() {
		if (token == null)
			setToken();
		return token;
	}

	private static void setToken() {
		token = DB.getFirstObject("app", "id", id).get("token");
	}

	public static class Dev {
		private static final String TAG = "FRD";
		public static boolean logRequests = true;

		public static void log(String log) {
		}

		public static void log(String tag, String log) {
		}
	}
}
