/*
 * Implements ServerDao with plain SQL on the `rtmp` table: one prepared insert, one delete keyed
 * by id, and a live query. Each write runs in its own database transaction. The query re-runs
 * whenever the database's invalidation tracker reports that `rtmp` changed, so a committed insert
 * or delete pushes a fresh list to observers.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.lifecycle.LiveData;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RtmpServerDaoImpl implements ServerDao {

	private final RoomDatabase database;
	private final EntityInsertionAdapter<RtmpServerInfo> insertionAdapter;
	private final EntityDeletionOrUpdateAdapter<RtmpServerInfo> deletionAdapter;

	public RtmpServerDaoImpl(RoomDatabase database) {
		this.database = database;
		// Binds serverId to slot 1 and the three strings to slots 2 to 4, writing SQL NULL for any
		// null string.
		this.insertionAdapter = new EntityInsertionAdapter<RtmpServerInfo>(database) {
			@Override
			public void bind(SupportSQLiteStatement statement, RtmpServerInfo value) {
				statement.bindLong(1, value.getServerId());
				if (value.getServerUrl() == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, value.getServerUrl());
				}
				if (value.getPassword() == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, value.getPassword());
				}
				if (value.getName() == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, value.getName());
				}
			}

			@Override
			public String createQuery() {
				// nullif turns id 0 into NULL: a server with id 0 gets a fresh autoincrement id,
				// while one with id 5 replaces the existing row 5 with the new values.
				return "INSERT OR REPLACE INTO `rtmp`(`serverId`,`serverUrl`,`password`,`name`) VALUES (nullif(?, 0),?,?,?)";
			}
		};
		this.deletionAdapter = new EntityDeletionOrUpdateAdapter<RtmpServerInfo>(database) {
			@Override
			public void bind(SupportSQLiteStatement statement, RtmpServerInfo value) {
				// Only serverId is bound, so the other fields of the passed object are ignored; an
				// id with no row deletes nothing.
				statement.bindLong(1, value.getServerId());
			}

			@Override
			public String createQuery() {
				return "DELETE FROM `rtmp` WHERE `serverId` = ?";
			}
		};
	}

	@Override
	public void insert(final RtmpServerInfo serverInfo) {
		// The begin, mark-successful and end sequence commits only if the adapter call returns; an
		// exception skips setTransactionSuccessful() and the finally rolls back.
		this.database.beginTransaction();
		try {
			insertionAdapter.insert(serverInfo);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	@Override
	public void delete(final RtmpServerInfo serverInfo) {
		// Same commit-or-roll-back sequence as insert.
		this.database.beginTransaction();
		try {
			deletionAdapter.handle(serverInfo);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	@Override
	public LiveData<List<RtmpServerInfo>> getAll() {
		// The query object is acquired once and reused by every recompute, then released in
		// finalize when the LiveData holder is collected.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM rtmp", 0);
		return new ComputableLiveData<List<RtmpServerInfo>>() {
			private InvalidationTracker.Observer _observer;

			@Override
			protected List<RtmpServerInfo> compute() {
				// The observer is registered on the first compute only; it is kept in a field
				// because the tracker holds just a weak reference to it.
				if (_observer == null) {
					_observer = new InvalidationTracker.Observer("rtmp") {
						@Override
						public void onInvalidated(Set<String> tables) {
							// Marks the data stale so ComputableLiveData runs compute again and
							// emits the new list.
							invalidate();
						}
					};
					RtmpServerDaoImpl.this.database.getInvalidationTracker().addWeakObserver(_observer);
				}
				final Cursor _cursor = RtmpServerDaoImpl.this.database.query(_statement);
				try {
					// Column positions are looked up by name once per run; a missing column throws
					// IllegalArgumentException.
					final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
					final int _cursorIndexOfServerUrl = _cursor.getColumnIndexOrThrow("serverUrl");
					final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
					final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
					final List<RtmpServerInfo> _result = new ArrayList<RtmpServerInfo>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final String _tmpServerUrl;
						_tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
						final String _tmpPassword;
						_tmpPassword = _cursor.getString(_cursorIndexOfPassword);
						final String _tmpName;
						_tmpName = _cursor.getString(_cursorIndexOfName);
						final RtmpServerInfo _item;
						// The constructor takes url, password and name; the id is set afterwards
						// from the integer column.
						_item = new RtmpServerInfo(_tmpServerUrl,_tmpPassword,_tmpName);
						final int _tmpServerId;
						_tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
						_item.setServerId(_tmpServerId);
						_result.add(_item);
					}
					return _result;
				} finally {
					// Closing in finally frees the cursor even if mapping a row throws.
					_cursor.close();
				}
			}

			@Override
			protected void finalize() {
				_statement.release();
			}
		}.getLiveData();
	}
}
