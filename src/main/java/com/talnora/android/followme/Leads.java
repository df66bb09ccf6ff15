package com.talnora.android.followme;

import android.content.Context;

public class Leads {
	public static void showScannerSettings(Context ctx) {
	}
}
