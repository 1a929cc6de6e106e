/*
 * Keeps one process-wide ORMan database handle for the app's SQLite file and binds the persistence
 * entity classes to it through the mapping session. start first calls getWritableDatabase on an
 * UpgradeDb for the context and closes it, then runs initDb. initDb acts only while the static
 * handle is null, so repeated calls do nothing until closeDb clears it.
 */
package com.sb.rml.utils;

import android.content.Context;

import com.sb.rml.persistence.AddressCacheEntity;
import com.sb.rml.persistence.ArchiveEntity;
import com.sb.rml.persistence.CompositeEntity;
import com.sb.rml.persistence.GsmCellEntity;
import com.sb.rml.persistence.LastAlarmStartedEntity;
import com.sb.rml.persistence.LastVersionEntity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.persistence.PoiEntity;

import org.orman.dbms.Database;
import org.orman.dbms.sqliteandroid.SQLiteAndroid;
import org.orman.mapper.MappingSession;
import org.orman.util.logging.AndroidLogger;
import org.orman.util.logging.Log;

public class RmlDbUtil {

	/**
	 * Shared by all callers; null means not yet initialised or already closed.
	 */
	private static Database db;
	
	public static final String DATABASE_NAME = "rmldbfile.db";

	// Should never decrease or program will crash!
	public final static int DATABASE_VERSION = 43;
	
	public static void initDb(Context c) {
		if (db == null) {
			AndroidLogger l = new AndroidLogger("RmlDb");
			Log.setLogger(l);
			db = new SQLiteAndroid(c, DATABASE_NAME, DATABASE_VERSION);
			MappingSession.registerEntity(AddressCacheEntity.class);
			MappingSession.registerEntity(ArchiveEntity.class);
			MappingSession.registerEntity(CompositeEntity.class);
			MappingSession.registerEntity(GsmCellEntity.class);
			MappingSession.registerEntity(LastAlarmStartedEntity.class);
			MappingSession.registerEntity(LastVersionEntity.class);
			MappingSession.registerEntity(LocationEntity.class);
			MappingSession.registerEntity(PoiEntity.class);
			// The database is registered after every entity class and before start, which runs
			// last.
			MappingSession.registerDatabase(db);
			MappingSession.start();
		}
	}
	
	/**
	 * Throws NullPointerException when db is already null, e.g. a second call in a row or a call
	 * before initDb. Afterwards initDb builds a new connection.
	 */
	public static void closeDb() {
		db.closeConnection();
		db = null;
	}
	
	public static Database getDatabase() {
		return db;
	}
	
	/**
	 * The UpgradeDb helper is opened and closed before the mapped connection exists, so it has the
	 * file to itself at that point.
	 */
	public static void start(Context c) {
		UpgradeDb udb = new UpgradeDb(c);
		udb.getWritableDatabase();
		udb.close();
		initDb(c);
	}
}
