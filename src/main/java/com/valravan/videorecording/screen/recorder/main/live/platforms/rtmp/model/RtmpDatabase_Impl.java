/*
 * Supplies the Room storage behind RtmpDatabase: an open helper that creates, checks and opens the
 * single `rtmp` table, a table wipe, an invalidation tracker and a lazily made DAO. When the
 * database opens, the delegate stores it and starts the invalidation tracker before running
 * registered callbacks, so later reads and writes on `rtmp` are tracked. The delegate is built
 * with schema version 1, and validateMigration rejects an existing table whose shape differs from
 * the one createAllTables makes.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class RtmpDatabase_Impl extends RtmpDatabase {
	private volatile ServerDao _serverDao;

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
			@Override
			public void createAllTables(SupportSQLiteDatabase _db) {
				// serverId is an AUTOINCREMENT primary key, so inserting NULL there makes SQLite
				// assign a new, never-reused id; the three text columns may hold NULL.
				_db.execSQL("CREATE TABLE IF NOT EXISTS `rtmp` (`serverId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverUrl` TEXT, `password` TEXT, `name` TEXT)");
				_db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				_db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"35e5a5672fd64a1c024e374dd31b567e\")");
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase _db) {
				_db.execSQL("DROP TABLE IF EXISTS `rtmp`");
			}

			@Override
			protected void onCreate(SupportSQLiteDatabase _db) {
				if (RtmpDatabase_Impl.this.mCallbacks != null) {
					int _size = RtmpDatabase_Impl.this.mCallbacks.size();
					for (int _i = 0; _i < _size; _i++) {
						((RoomDatabase.Callback) RtmpDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
					}
				}
			}

			@Override
			public void onOpen(SupportSQLiteDatabase _db) {
				// The database is stored and the tracker initialised before any callback runs, so
				// callbacks see a fully set-up instance.
				RtmpDatabase_Impl.this.mDatabase = _db;
				RtmpDatabase_Impl.this.internalInitInvalidationTracker(_db);
				if (RtmpDatabase_Impl.this.mCallbacks != null) {
					int _size = RtmpDatabase_Impl.this.mCallbacks.size();
					for (int _i = 0; _i < _size; _i++) {
						((RoomDatabase.Callback) RtmpDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
					}
				}
			}

			@Override
			protected void validateMigration(SupportSQLiteDatabase _db) {
				final HashMap<String, TableInfo.Column> _columnsRtmp = new HashMap<String, TableInfo.Column>(4);
				// Column arguments are name, type, not-null flag and primary key position:
				// serverId is the only not-null column and the first key column.
				_columnsRtmp.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 1));
				_columnsRtmp.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", false, 0));
				_columnsRtmp.put("password", new TableInfo.Column("password", "TEXT", false, 0));
				_columnsRtmp.put("name", new TableInfo.Column("name", "TEXT", false, 0));
				final HashSet<TableInfo.ForeignKey> _foreignKeysRtmp = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesRtmp = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoRtmp = new TableInfo("rtmp", _columnsRtmp, _foreignKeysRtmp, _indicesRtmp);
				// The table read from disk must equal this description in columns, foreign keys
				// and indices; any difference throws and stops the open.
				final TableInfo _existingRtmp = TableInfo.read(_db, "rtmp");
				if (!_infoRtmp.equals(_existingRtmp)) {
					throw new IllegalStateException("Migration didn't properly handle rtmp(com.capturerecorder.receditor.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo).\n"
							+ " Expected:\n" + _infoRtmp + "\n"
							+ " Found:\n" + _existingRtmp);
				}
			}
		}, "35e5a5672fd64a1c024e374dd31b567e", "e7c9310699beb69e44d716c14c356ea2");
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
				.name(configuration.name)
				.callback(_openHelper)
				.build();
		final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
		return _helper;
	}

	@Override
	public void clearAllTables() {
		// Must run off the main thread; the delete sits in a transaction so a failure leaves the
		// rows in place.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			super.beginTransaction();
			_db.execSQL("DELETE FROM `rtmp`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
			// After the transaction ends, a full WAL checkpoint is forced, and VACUUM runs only
			// when no outer transaction is open, since SQLite refuses VACUUM inside one.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		// Only "rtmp" is tracked, which is the table the DAO's live query observes.
		return new InvalidationTracker(this, "rtmp");
	}

	@Override
	public ServerDao serverDao() {
		// Lazily creates one DAO per database; the re-check under the lock keeps two racing
		// threads from each making one.
		if (_serverDao != null) {
			return _serverDao;
		} else {
			synchronized (this) {
				if (_serverDao == null) {
					_serverDao = new RtmpServerDaoImpl(this);
				}
				return _serverDao;
			}
		}
	}
}
