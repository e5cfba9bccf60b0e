package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.b.b.f_2;
import android.arch.b.b.h;

import java.util.HashMap;
import java.util.HashSet;

public class RtmpDatabase_Impl extends RtmpDatabase {
	private volatile ServerDao _serverDao;

	@Override
	protected android.arch.b.a.c_2 b(android.arch.b.b.a_2 configuration) {
		final h _openHelper = new h(configuration, new h.a_2(1) {
			@Override
			public void b(android.arch.b.a.b_2 _db) {
				// The table has four columns; serverId autoincrements, so stored ids start at 1
				// and are never 0.
				_db.c("CREATE TABLE IF NOT EXISTS `rtmp` (`serverId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverUrl` TEXT, `password` TEXT, `name` TEXT)");
				_db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// The stored hash must match the identity hash passed to the helper below, or the
				// open is treated as a schema mismatch.
				_db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"35e5a5672fd64a1c024e374dd31b567e\")");
			}

			@Override
			public void a(android.arch.b.a.b_2 _db) {
				// Drops all saved servers; no data is carried over by this path.
				_db.c("DROP TABLE IF EXISTS `rtmp`");
			}

			@Override
			protected void d(android.arch.b.a.b_2 _db) {
				// The callback list may be null when no callbacks were registered, so it is
				// checked before the loop.
				if (RtmpDatabase_Impl.this.c != null) {
					int _size = RtmpDatabase_Impl.this.c.size();
					for (int _i = 0; _i < _size; _i++) {
						((f_2.b_2) RtmpDatabase_Impl.this.c.get(_i)).a(_db);
					}
				}
			}

			@Override
			public void c(android.arch.b.a.b_2 _db) {
				// The open database is stored before the callbacks run, so they see a usable
				// instance.
				RtmpDatabase_Impl.this.a = _db;
				RtmpDatabase_Impl.this.a(_db);
				if (RtmpDatabase_Impl.this.c != null) {
					int _size = RtmpDatabase_Impl.this.c.size();
					for (int _i = 0; _i < _size; _i++) {
						((f_2.b_2) RtmpDatabase_Impl.this.c.get(_i)).b(_db);
					}
				}
			}

			@Override
			protected void e(android.arch.b.a.b_2 _db) {
				// The column set here must match the CREATE TABLE statement exactly, or every open
				// fails with IllegalStateException.
				final HashMap<String, android.arch.b.b.b.a_2.a_3> _columnsRtmp = new HashMap<String, android.arch.b.b.b.a_2.a_3>(4);
				_columnsRtmp.put("serverId", new android.arch.b.b.b.a_2.a_3("serverId", "INTEGER", true, 1));
				_columnsRtmp.put("serverUrl", new android.arch.b.b.b.a_2.a_3("serverUrl", "TEXT", false, 0));
				_columnsRtmp.put("password", new android.arch.b.b.b.a_2.a_3("password", "TEXT", false, 0));
				_columnsRtmp.put("name", new android.arch.b.b.b.a_2.a_3("name", "TEXT", false, 0));
				final HashSet<android.arch.b.b.b.a_2.b_2> _foreignKeysRtmp = new HashSet<android.arch.b.b.b.a_2.b_2>(0);
				final HashSet<android.arch.b.b.b.a_2.d_2> _indicesRtmp = new HashSet<android.arch.b.b.b.a_2.d_2>(0);
				final android.arch.b.b.b.a_2 _infoRtmp = new android.arch.b.b.b.a_2("rtmp", _columnsRtmp, _foreignKeysRtmp, _indicesRtmp);
				final android.arch.b.b.b.a_2 _existingRtmp = android.arch.b.b.b.a_2.a(_db, "rtmp");
				// A schema that differs in any column, type, nullability or key position aborts
				// the open rather than reading mismatched data.
				if (!_infoRtmp.equals(_existingRtmp)) {
					throw new IllegalStateException("Migration didn't properly handle rtmp(com.capturerecorder.receditor.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo).\n"
							+ " Expected:\n" + _infoRtmp + "\n"
							+ " Found:\n" + _existingRtmp);
				}
			}
		}, "35e5a5672fd64a1c024e374dd31b567e", "e7c9310699beb69e44d716c14c356ea2");
		final android.arch.b.a.c_2.b_2 _sqliteConfig = android.arch.b.a.c_2.b_2.a(configuration.b)
				.a(configuration.c)
				.a(_openHelper)
				.a();
		final android.arch.b.a.c_2 _helper = configuration.a.a(_sqliteConfig);
		return _helper;
	}

	@Override
	protected android.arch.b.b.d_2 c() {
		return new android.arch.b.b.d_2(this, "rtmp");
	}

	@Override
	public ServerDao serverDao() {
		if (_serverDao != null) {
			return _serverDao;
		} else {
			// Same lazy single-instance pattern as getInstance, scoped to this database object.
			synchronized (this) {
				if (_serverDao == null) {
					_serverDao = new RtmpServerDaoImpl(this);
				}
				return _serverDao;
			}
		}
	}
}
