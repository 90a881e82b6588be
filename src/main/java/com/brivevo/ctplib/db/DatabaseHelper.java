/*
 * Builds and migrates the app's SQLite schema through SQLiteOpenHelper. onCreate hands the fresh
 * database to initDB, which runs the CREATE TABLE statements one after another. onUpgrade walks
 * version by version and applies the migration for each step. The deprecated helpers take another
 * route under GlobalParams.APP_DB_PATH: they check whether a file with the same name opens there,
 * and if not they copy a prebuilt file of that name out of the assets, using the stored Context.
 */
package com.brivevo.ctplib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brivevo.ctplib.constants.GlobalParams;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String BASIC_TAG = "DatabaseHelper";

	/**
	 * The poid reference to POI(_id) is not enforced unless foreign keys are switched on for the
	 * connection, which nothing here does; SQLite also resolves the referenced table only at use
	 * time, so creating ImagePOI before POI succeeds.
	 */
	private static final String CREATE_TABLE_IMAGE_POI = "CREATE TABLE ImagePOI (_id integer primary key autoincrement, url text not null, "
			+ " poid integer REFERENCES POI(_id));";
	/**
	 * _id has no autoincrement, so every insert must supply the id itself, and it must also set
	 * tripsOnly and updatedOn because both are NOT NULL.
	 */
	private static final String CREATE_TABLE_POI = "CREATE TABLE POI (_id INTEGER NOT NULL, "
		      + "city_id INTEGER DEFAULT NULL, "
		      + "typeid INTEGER DEFAULT NULL, "
		      + "subtypeid TEXT DEFAULT NULL, "
		      + "name VARCHAR(255) DEFAULT NULL, "
		      + "lat DOUBLE PRECISION DEFAULT NULL, "
		      + "lon DOUBLE PRECISION DEFAULT NULL, "
		      + "description CLOB DEFAULT NULL, "
		      + "address VARCHAR(255) DEFAULT NULL, "
		      + "url VARCHAR(255) DEFAULT NULL, "
		      + "attributeValue1 VARCHAR(255) DEFAULT NULL, "
		      + "attributeValue2 VARCHAR(255) DEFAULT NULL, "
		      + "attributeValue3 VARCHAR(255) DEFAULT NULL, "
		      + "tripsOnly VARCHAR(255) NOT NULL, "
		      + "updatedOn VARCHAR(255) NOT NULL, "
		      + "PRIMARY KEY('_id')"
		      + ");";
	/**
	 * Subtype keys are text, matching POI.subtypeid, which is also declared TEXT.
	 */
	private static final String CREATE_TABLE_SUBTYPE = "CREATE TABLE 'Subtype' ('_id' TEXT PRIMARY KEY  NOT NULL ,'typeid' INTEGER DEFAULT (NULL), 'name' VARCHAR(255) NOT NULL , 'icon_url' VARCHAR(255),'tripsOnly' VARCHAR(255) NOT NULL , 'icon' BLOB);";
	/**
	 * The is_paid column here has the same definition that upgrade2to3 adds, so new installs and
	 * databases upgraded from version 2 end up with the same City shape.
	 */
	private final static String CREATE_TABLE_CITY = "CREATE TABLE 'City' ('_id'  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'name'  VARCHAR(255) NOT NULL, 'last_update_date'  INTEGER NOT NULL DEFAULT 0,'available_update_date'  INTEGER NOT NULL DEFAULT 0,'is_paid'  INTEGER NOT NULL DEFAULT 0)";
	private final static String CREATE_TABLE_TRIP = "CREATE TABLE 'Trip' ('_id' TEXT PRIMARY KEY, 'is_paid' BOOLEAN DEFAULT 0, 'price' DOUBLE DEFAULT 0.0, 'currency' TEXT, 'cityId' INTEGER DEFAULT -1);";
	private final static String CREATE_TABLE_TRIP_DAY = "CREATE TABLE 'TripDay' ('_id' TEXT PRIMARY KEY  NOT NULL ,'trip_id' INTEGER DEFAULT (NULL) ,'date' VARCHAR(255) NOT NULL ,'timezone' VARCHAR(255) NOT NULL ,'timezone_type' INTEGER NOT NULL);";
	private final static String CREATE_TABLE_TRIP_VISIT = "CREATE TABLE TripVisit (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
	      + "visit_id TEXT NOT NULL, "
	      + "trip_day_id INTEGER DEFAULT NULL, "
	      + "poi_id INTEGER DEFAULT NULL, "
	      + "arrival_time INTEGER NOT NULL, "
	      + "start_time INTEGER NOT NULL, "
	      + "visiting_duration INTEGER NOT NULL, "
	      + "leaving_time INTEGER NOT NULL"
	      + ");";
	private final static String CREATE_TABLE_TYPE = "CREATE TABLE 'Type' ('_id' integer PRIMARY KEY ,'name' varchar NOT NULL, 'attributeName1' VARCHAR,'attributeName2' VARCHAR,'attributeName3' VARCHAR,'tripsOnly' VARCHAR);";
	/**
	 * Appended after ADD COLUMN; SQLite rejects adding a NOT NULL column without a non-null
	 * default, which is why DEFAULT 0 is part of it and existing rows read 0.
	 */
	private final static String UPGRADE_2_3_TABLE_CITY_COLUMN_IS_PAID_DEFINITION = "'is_paid'  INTEGER NOT NULL DEFAULT 0";
	private Context context;
	/**
	 * Read only in initializeNewDB, where true forces the asset copy whatever the version check
	 * says; nothing in this class assigns it.
	 */
	private boolean updating;

	public DatabaseHelper(Context context) {
		// The helper opens the file lazily on the first getReadableDatabase or getWritableDatabase
		// and compares the stored version with APP_DB_VERSION to choose between onCreate and
		// onUpgrade.
		super(context, "ctp_database.mp3", null, GlobalParams.APP_DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String TAG = PathUtil.buildPath(new String[]{ BASIC_TAG, "onCreate" });
		LogUtil.log(Log.INFO, TAG, "is called");
		// SQLiteOpenHelper runs onCreate inside a transaction, so if any CREATE fails none of the
		// tables are kept.
		initDB(db);
	}

	private void initDB(SQLiteDatabase db)
	{
		String TAG = PathUtil.buildPath( new String[]{ BASIC_TAG, "initDB" } );

		LogUtil.log( Log.INFO, TAG, "start creating db ..." );

		LogUtil.log( Log.INFO, TAG, "executing : " + CREATE_TABLE_CITY + " ..." );
		db.execSQL(CREATE_TABLE_CITY);

		LogUtil.log(Log.INFO, TAG, "executing : " + CREATE_TABLE_IMAGE_POI + " ...");
		db.execSQL(CREATE_TABLE_IMAGE_POI);
		
		LogUtil.log(Log.INFO, TAG, "executing : " + CREATE_TABLE_POI + " ...");
		db.execSQL(CREATE_TABLE_POI);

		LogUtil.log( Log.INFO, TAG, "executing : " + CREATE_TABLE_SUBTYPE + " ..." );
		db.execSQL(CREATE_TABLE_SUBTYPE);

		LogUtil.log( Log.INFO, TAG, "executing : " + CREATE_TABLE_TRIP + " ..." );
		db.execSQL(CREATE_TABLE_TRIP);

		LogUtil.log( Log.INFO, TAG, "executing : " + CREATE_TABLE_TRIP_DAY + " ..." );
		db.execSQL(CREATE_TABLE_TRIP_DAY);

		LogUtil.log( Log.INFO, TAG, "executing : " + CREATE_TABLE_TRIP_VISIT + " ..." );
		db.execSQL(CREATE_TABLE_TRIP_VISIT);

		LogUtil.log( Log.INFO, TAG, "executing : " + CREATE_TABLE_TYPE + " ..." );
		db.execSQL(CREATE_TABLE_TYPE);

		LogUtil.log( Log.INFO, TAG, "finish creating db ..." );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String TAG = PathUtil.buildPath(new String[]{ BASIC_TAG, "onUpgrade" });
		LogUtil.log(Log.INFO, TAG, "is called, oldVersion : " + oldVersion + ", newVersion : " + newVersion);
		// Each i is the version being left, so a migration belongs under the case of its starting
		// version; from 1 to 4, i=1 matches nothing, i=2 runs upgrade2to3, and i=3 matches
		// nothing.
		for (int i = oldVersion; i < newVersion; i++) {
			switch (i) {
				case 2:
					upgrade2to3(db);
					break;
			}
		}
	}

	private void upgrade2to3(SQLiteDatabase db) {
		String TAG = PathUtil.buildPath(new String[]{ BASIC_TAG, "upgrade2to3" });
		LogUtil.log(Log.INFO, TAG, "is called");

		String upgradeSql = "ALTER TABLE 'City' ADD COLUMN " + UPGRADE_2_3_TABLE_CITY_COLUMN_IS_PAID_DEFINITION;
		LogUtil.log(Log.INFO, TAG, "executing : " + upgradeSql + " ...");
		db.execSQL(upgradeSql);

		LogUtil.log(Log.INFO, TAG, "finish");
	}

	
	@Deprecated
	public void initializeNewDB() {
		boolean dbCurrent = checkDataBase(GlobalParams.APP_DB_PATH);
		int dbVersion = -1;
		if (dbCurrent) {
			// Opening through the helper may itself trigger onCreate or onUpgrade before the
			// version is read.
			SQLiteDatabase dbRead = this.getReadableDatabase();
			dbVersion = dbRead.getVersion();
			System.out.println(new StringBuilder().append(dbVersion).append(GlobalParams.APP_DB_VERSION).toString());
			dbRead.close();

		}
		// Copies when forced, when no database opens at the path, or when the stored version
		// differs; an IOException is only printed, so whatever file was there stays in place.
		if (updating || dbCurrent == false || dbVersion != GlobalParams.APP_DB_VERSION) {
			System.out.println("CTP check database false");
			try {
				copyDataBase(GlobalParams.APP_DB_PATH);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else
			System.out.println("CTP check database true");

	}

	@Deprecated
	private boolean checkDataBase(String dbPath) {
		SQLiteDatabase checkDB = null;

		try {
			// The path is joined by plain concatenation, so dbPath must already end with a
			// separator.
			String myPath = dbPath + "ctp_database.mp3";
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// database doesn't exist yet.
			e.printStackTrace();
		}
		if (checkDB != null) {
			checkDB.close();
		}
		// Only whether a read-only open succeeded counts; the handle is closed at once.
		return checkDB != null ? true : false;
	}

	@Deprecated
	private void copyDataBase(String dbPath) throws IOException {

		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open("ctp_database.mp3");

		// Path to the just created empty db
		String outFileName = dbPath + "ctp_database.mp3";

		File f = new File(dbPath);
		if (!f.exists()) {
			// mkdir creates only the last directory, so its parent must already exist for the copy
			// to succeed.
			f.mkdir();
		}

		OutputStream myOutput = null;
		try {
			// Open the empty db as the output stream
			myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, ending the loop; each pass writes exactly the
			// bytes read into the 1024-byte buffer.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			// Close the streams
			if (myOutput != null) {
				myOutput.close();
			}
			// Inside finally, so the asset stream is closed even when opening or writing the
			// output fails.
			myInput.close();
		}

	}
}
