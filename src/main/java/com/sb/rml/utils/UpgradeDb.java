/*
 * Keeps the app's SQLite schema current when the stored database version is below
 * RmlDbUtil.DATABASE_VERSION. onCreate builds no tables and only logs. onUpgrade adds columns to
 * archive_entity and location_entity in steps chosen by the old version, then stamps the final
 * version. Each statement runs through execSQL, which swallows errors so that a failed step does
 * not stop the remaining ones.
 */
package com.sb.rml.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UpgradeDb extends SQLiteOpenHelper {
	private static final String TAG = UpgradeDb.class.getName();

	public UpgradeDb(Context context) {
		// The name and version come from RmlDbUtil; when the database is opened, SQLiteOpenHelper
		// compares the stored version with DATABASE_VERSION and calls onUpgrade if the stored one
		// is lower.
		super(context,
				RmlDbUtil.DATABASE_NAME,
				/* factory */null,
				RmlDbUtil.DATABASE_VERSION);
		Ln.d(TAG, "UpgradeDb()");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Ln.d(TAG, "onCreate()");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Ln.d(TAG, "onUpgrade() " + oldVersion + " -> " + newVersion);
		// Steps are gated only by oldVersion, so a database at version 30 runs both blocks in
		// order, while one at 40 runs only the second.
		if (oldVersion < 35) {
			final String sql1 = "alter table archive_entity add column adminarea TEXT;";
			final String sql2 = "alter table archive_entity add column featurename TEXT;";
			final String sql3 = "alter table location_entity add column adminarea TEXT;";
			final String sql4 = "alter table location_entity add column featurename TEXT;";
			execSQL(db, sql1);
			execSQL(db, sql2);
			execSQL(db, sql3);
			execSQL(db, sql4);
			db.setVersion(35);
		}
		if (oldVersion < 42) {
			final String sql1 = "alter table location_entity add column cidlac TEXT;";
			final String sql2 = "alter table location_entity add column celllist BOOLEAN;";

			final String sql3 = "alter table archive_entity add column cidlac TEXT;";
			final String sql4 = "alter table archive_entity add column celllist BOOLEAN;";

			// Rows that already exist would otherwise hold NULL in the new celllist column;
			// setting 0 marks them all false.
			final String sql5 = "update location_entity set celllist = 0;";
			final String sql6 = "update archive_entity set celllist = 0;";

			execSQL(db, sql1);
			execSQL(db, sql2);
			execSQL(db, sql3);
			execSQL(db, sql4);
			execSQL(db, sql5);
			execSQL(db, sql6);
			db.setVersion(43);
		}
		// Whatever steps ran, the database ends stamped with the current version, which is above
		// the intermediate values set by the steps.
		db.setVersion(RmlDbUtil.DATABASE_VERSION);
	}

	// Failures (e.g. column already exists) are ignored.
	private static void execSQL(SQLiteDatabase db, String sql) {
		// Because each statement's error is dropped, rerunning over a partly upgraded schema moves
		// on to the next statement instead of aborting the upgrade.
		try {
			db.execSQL(sql);
		} catch (Throwable t) {
		}
	}
}
