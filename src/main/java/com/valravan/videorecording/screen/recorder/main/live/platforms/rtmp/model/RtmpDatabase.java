package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.b.b.e_2;
import android.arch.b.b.f_2;
import android.content.Context;

public abstract class RtmpDatabase extends f_2 {

	private static volatile RtmpDatabase instance;

	public static RtmpDatabase getInstance(Context context) {
		if (instance == null) {
			synchronized (RtmpDatabase.class) {
				if (instance == null) {
					// Double-checked locking: the volatile field plus the second null check inside
					// the lock ensure only one database object is built even when threads race
					// here.
					instance = (RtmpDatabase) e_2.a(context, RtmpDatabase.class, "rtmp_server.db").a();
				}
			}
		}
		return instance;
	}

	/**
	 * Implemented by RtmpDatabase_Impl, which hands out one shared DAO per database.
	 */
	public abstract ServerDao serverDao();

}
