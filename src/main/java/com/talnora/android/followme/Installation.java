/*
 * Gives the installation a lasting id. On the first call a random UUID is written to INSTALLATION
 * in the app's files directory, then it is read back and kept in memory.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/** A random id made on first use and kept in the file INSTALLATION. */
public class Installation {
	private static String id;

	/**
	 * Synchronized so that two first calls can't both create the file. Later calls return the
	 * cached value without touching the disk. A read or write failure is rethrown unchecked.
	 */
	public static synchronized String id(Context ctx) {
		if (id == null) {
			File f = new File(ctx.getFilesDir(), "INSTALLATION");
			try {
				if (!f.exists()) {
					FileOutputStream out = new FileOutputStream(f);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				// The UUID is written without a newline, so this first line is the whole id.
				id = in.readLine();
				in.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return id;
	}
}
