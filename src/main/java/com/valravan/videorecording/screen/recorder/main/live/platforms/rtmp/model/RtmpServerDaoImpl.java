package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.b.b.d_2;
import android.arch.b.b.f_2;
import android.arch.b.b.i;
import android.arch.lifecycle.LiveData;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RtmpServerDaoImpl implements ServerDao {

	private final f_2 database;
	private final android.arch.b.b.c_2<RtmpServerInfo> insertionAdapter;
	private final android.arch.b.b.b_2<RtmpServerInfo> deletionAdapter;

	public RtmpServerDaoImpl(f_2 database) {
		this.database = database;
		this.insertionAdapter = new android.arch.b.b.c_2<RtmpServerInfo>(database) {
			@Override
			public void a(android.arch.b.a.f_2 statement, RtmpServerInfo value) {
				// An id of 0 is sent as is; nullif in the SQL below turns it into NULL so SQLite
				// assigns a new id.
				statement.a(1, value.getServerId());
				if (value.getServerUrl() == null) {
					statement.a(2);
				} else {
					statement.a(2, value.getServerUrl());
				}
				if (value.getPassword() == null) {
					statement.a(3);
				} else {
					statement.a(3, value.getPassword());
				}
				if (value.getName() == null) {
					statement.a(4);
				} else {
					statement.a(4, value.getName());
				}
			}

			@Override
			public String a() {
				// OR REPLACE means a value whose nonzero id already exists overwrites that row
				// instead of failing.
				return "INSERT OR REPLACE INTO `rtmp`(`serverId`,`serverUrl`,`password`,`name`) VALUES (nullif(?, 0),?,?,?)";
			}
		};
		this.deletionAdapter = new android.arch.b.b.b_2<RtmpServerInfo>(database) {
			@Override
			public void a(android.arch.b.a.f_2 statement, RtmpServerInfo value) {
				// Only the id is bound, so delete matches by serverId alone; an id of 0 matches no
				// row.
				statement.a(1, value.getServerId());
			}

			@Override
			public String a() {
				return "DELETE FROM `rtmp` WHERE `serverId` = ?";
			}
		};
	}

	@Override
	public void insert(final RtmpServerInfo serverInfo) {
		// The begin, mark-successful and end sequence commits only if the adapter call returns; an
		// exception skips h() and the finally rolls back.
		this.database.f();
		try {
			insertionAdapter.a(serverInfo);
			this.database.h();
		} finally {
			this.database.g();
		}
	}

	@Override
	public void delete(final RtmpServerInfo serverInfo) {
		this.database.f();
		try {
			deletionAdapter.a(serverInfo);
			this.database.h();
		} finally {
			this.database.g();
		}
	}

	@Override
	public LiveData<List<RtmpServerInfo>> getAll() {
		final i _statement = i.a("SELECT * FROM rtmp", 0);
		return new android.arch.lifecycle.b_2() {
			private d_2.b_2 _observer;

			@Override
			protected List<RtmpServerInfo> c() {
				// The table observer is registered once, on the first query, and afterwards
				// triggers a requery on every change to rtmp.
				if (_observer == null) {
					_observer = new d_2.b_2("rtmp") {
						@Override
						public void a(Set<String> tables) {
							b();
						}
					};
					RtmpServerDaoImpl.this.database.i().b(_observer);
				}
				final Cursor _cursor = RtmpServerDaoImpl.this.database.a(_statement);
				try {
					final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
					final int _cursorIndexOfServerUrl = _cursor.getColumnIndexOrThrow("serverUrl");
					final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
					final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
					// An empty table yields an empty list, never null.
					final List<RtmpServerInfo> _result = new ArrayList<RtmpServerInfo>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final String _tmpServerUrl;
						_tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
						final String _tmpPassword;
						_tmpPassword = _cursor.getString(_cursorIndexOfPassword);
						final String _tmpName;
						_tmpName = _cursor.getString(_cursorIndexOfName);
						final RtmpServerInfo _item;
						// The id is not a constructor argument, so it is set after construction
						// from the cursor.
						_item = new RtmpServerInfo(_tmpServerUrl,_tmpPassword,_tmpName);
						final int _tmpServerId;
						_tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
						_item.setServerId(_tmpServerId);
						_result.add(_item);
					}
					return _result;
				} finally {
					// The cursor is closed even if a column lookup throws.
					_cursor.close();
				}
			}

			@Override
			protected void finalize() {
				// The query statement is released only when this LiveData is garbage collected.
				_statement.b();
			}
		}.a();
	}
}
