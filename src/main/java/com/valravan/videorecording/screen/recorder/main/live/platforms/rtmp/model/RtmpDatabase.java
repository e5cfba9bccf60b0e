/*
 * Provides one shared Room database, stored as "rtmp_server.db", that hands out the DAO for saved
 * RTMP servers.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

public abstract class RtmpDatabase extends RoomDatabase {

	private static volatile RtmpDatabase instance;

	public static RtmpDatabase getInstance(Context context) {
		// The volatile field lets callers skip the lock once it is set; the second null check
		// inside the lock stops two threads that both saw null from each building a database.
		if (instance == null) {
			synchronized (RtmpDatabase.class) {
				if (instance == null) {
					instance = Room.databaseBuilder(context, RtmpDatabase.class, "rtmp_server.db").build();
				}
			}
		}
		return instance;
	}

	public abstract ServerDao serverDao();

}
