/*
 * Keeps a local SQLite cache of downloaded UI resources: images, two-state images, text colours,
 * background colours, background gradients and UI settings, one table per kind. Callers hand over
 * lists of Resource objects: saveAllResources routes each one to its insert method by type, and
 * updateResources routes each one to its update method, but only when the resource is newer than a
 * given timestamp. The getAll* readers turn each table back into a list of Resource objects with
 * the matching type set. Each public method opens the database itself and closes it before
 * returning, so nothing stays open between calls.
 */
package com.brivevo.ctplib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivevo.ctplib.constants.GlobalParams;
import com.brivevo.ctplib.model.Resource;

import java.util.ArrayList;

public class ResourcesDBHelper extends SQLiteOpenHelper {

    /**
     * Table names shared by the CREATE statements, onUpgrade's DROP statements, the insert and
     * update calls, and the SELECT strings.
     */
    private static final String TABLE_IMAGES = "Images";
    private static final String TABLE_UISETTINGS = "UISETTINGS";
    private static final String TABLE_TWO_STATES_IMAGES = "TwoStatesImages";
    private static final String TABLE_TEXT_COLORS = "TextColors";
    private static final String TABLE_BG_COLORS = "BGColors";
    private static final String TABLE_BG_GRADIENT_COLORS = "BGGradientColors";

    /**
     * SQLite does not enforce the VARCHAR(255) length; those columns simply get TEXT affinity.
     * last_updated is an INTEGER so that updateResources can compare it as a long.
     */
    private static final String CREATE_TABLE_IMAGES =
            "CREATE TABLE " + TABLE_IMAGES +
                    " (" + TableImagesColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    TableImagesColumns.COLUMN_NAME + " VARCHAR(255)," +
                    TableImagesColumns.COLUMN_URL + " TEXT," +
                    TableImagesColumns.COLUMN_LAST_UPDATED + " INTEGER" +
                    ")";

    /**
     * A two-state image stores one URL per state (checked and unchecked) in place of the single
     * url column.
     */
    private static final String CREATE_TABLE_TWO_STATES_IMAGES =
            "CREATE TABLE " + TABLE_TWO_STATES_IMAGES +
                    " (" + TableTwoStatesImagesColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    TableTwoStatesImagesColumns.COLUMN_NAME + " VARCHAR(255)," +
                    TableTwoStatesImagesColumns.COLUMN_URL_CHECKED + " TEXT," +
                    TableTwoStatesImagesColumns.COLUMN_URL_UNCHECKED + " TEXT," +
                    TableTwoStatesImagesColumns.COLUMN_LAST_UPDATED + " INTEGER" +
                    ")";

    private static final String CREATE_TABLE_TEXT_COLORS =
            "CREATE TABLE " + TABLE_TEXT_COLORS +
                    " (" + TableTextColorsColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    TableTextColorsColumns.COLUMN_NAME + " VARCHAR(255)," +
                    TableTextColorsColumns.COLUMN_RGB + " VARCHAR(255)," +
                    TableTextColorsColumns.COLUMN_LAST_UPDATED + " INTEGER" +
                    ")";

    private static final String CREATE_TABLE_BG_COLORS =
            "CREATE TABLE " + TABLE_BG_COLORS +
                    " (" + TableBGColorsColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    TableBGColorsColumns.COLUMN_NAME + " VARCHAR(255)," +
                    TableBGColorsColumns.COLUMN_RGB + " VARCHAR(255)," +
                    TableBGColorsColumns.COLUMN_LAST_UPDATED + " INTEGER" +
                    ")";

    /**
     * A gradient stores two colour strings, the start colour and the end colour, in place of the
     * single rgb column.
     */
    private static final String CREATE_TABLE_BG_GRADIENT_COLORS =
            "CREATE TABLE " + TABLE_BG_GRADIENT_COLORS +
                    " (" + TableBGGradientColorsColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    TableBGGradientColorsColumns.COLUMN_NAME + " VARCHAR(255)," +
                    TableBGGradientColorsColumns.COLUMN_FROM_RGB + " VARCHAR(255)," +
                    TableBGGradientColorsColumns.COLUMN_TO_RGB + " VARCHAR(255)," +
                    TableBGGradientColorsColumns.COLUMN_LAST_UPDATED + " INTEGER" +
                    ")";

    /**
     * Unlike the other five tables, UI settings have no last_updated column, so only name and rgb
     * survive a round trip.
     */
    private static final String CREATE_TABLE_UISETTINGS =
            "CREATE TABLE " + TABLE_UISETTINGS +
                    " (" + TableUISettings.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    TableUISettings.COLUMN_NAME + " VARCHAR(255)," +
                    TableUISettings.COLUMN_RGB + " TEXT" +
                    ")";

    /**
     * The file name and version are fixed here; raising GlobalParams.APP_RESOURCES_DB_VERSION
     * makes the framework call onUpgrade the next time the database is opened.
     */
    public ResourcesDBHelper(Context context) {
        super(context, "ctp_resources.db", null, GlobalParams.APP_RESOURCES_DB_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, and creates all six tables empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_TABLE_IMAGES);
        db.execSQL(CREATE_TABLE_TWO_STATES_IMAGES);
        db.execSQL(CREATE_TABLE_TEXT_COLORS);
        db.execSQL(CREATE_TABLE_BG_COLORS);
        db.execSQL(CREATE_TABLE_BG_GRADIENT_COLORS);
        db.execSQL(CREATE_TABLE_UISETTINGS);
    }

    /**
     * The upgrade does not migrate anything: it drops all six tables and recreates them, so after
     * any version increase the cache is empty until resources are saved again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_UISETTINGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TWO_STATES_IMAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEXT_COLORS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BG_COLORS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BG_GRADIENT_COLORS);
        // Reusing onCreate keeps the rebuilt schema the same as a fresh install, as long as every
        // new table is added to both methods.
        onCreate(db);
    }

    /**
     * Always appends a new row, even when a row with this name already exists; use
     * updateImageResource to change an existing entry.
     */
    public void insertImageResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableImagesColumns.COLUMN_NAME, resource.getName());
        cv.put(TableImagesColumns.COLUMN_URL, resource.getUrl());
        cv.put(TableImagesColumns.COLUMN_LAST_UPDATED, resource.getLastUpdated());
        db.insert(TABLE_IMAGES, null, cv);
        // Closing after each call means callers need not manage the connection, but a loop of
        // inserts opens and closes the database once per resource.
        db.close();
    }

    /**
     * Rewrites the url and last_updated of every Images row whose name equals the resource's name.
     * If no row has that name, zero rows change and nothing is inserted.
     */
    public void updateImageResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableImagesColumns.COLUMN_URL, resource.getUrl());
        cv.put(TableImagesColumns.COLUMN_LAST_UPDATED, resource.getLastUpdated());
        db.update(TABLE_IMAGES, cv, TableImagesColumns.COLUMN_NAME + "=?", new String[] {resource.getName()});
        db.close();
    }


    /**
     * Stores only name and rgb; a last-updated value on the resource is not written, because this
     * table has no column for it.
     */
    public void insertUIResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableUISettings.COLUMN_NAME, resource.getName());
        cv.put(TableUISettings.COLUMN_RGB, resource.getRGB());
        db.insert(TABLE_UISETTINGS, null, cv);
        db.close();
    }

    /**
     * Only rgb is rewritten. The row is matched by name, so the name itself cannot be changed
     * through this method.
     */
    public void updateUIResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableUISettings.COLUMN_RGB, resource.getRGB());
        db.update(TABLE_UISETTINGS, cv, TableUISettings.COLUMN_NAME + "=?", new String[] {resource.getName()});
        db.close();
    }

    /**
     * Both state URLs are written together with the timestamp; a null getter value is stored as
     * SQL NULL.
     */
    public void insertTwoStatesImageResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv  = new ContentValues();
        cv.put(TableTwoStatesImagesColumns.COLUMN_NAME, resource.getName());
        cv.put(TableTwoStatesImagesColumns.COLUMN_URL_CHECKED, resource.getUrlChecked());
        cv.put(TableTwoStatesImagesColumns.COLUMN_URL_UNCHECKED, resource.getUrlUnchecked());
        cv.put(TableTwoStatesImagesColumns.COLUMN_LAST_UPDATED, resource.getLastUpdated());
        db.insert(TABLE_TWO_STATES_IMAGES, null, cv);
        db.close();
    }

    /**
     * Matches by name like the other updates and replaces both URLs and the timestamp in a single
     * statement.
     */
    public void updateTwoStatesImageResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv  = new ContentValues();
        cv.put(TableTwoStatesImagesColumns.COLUMN_URL_CHECKED, resource.getUrlChecked());
        cv.put(TableTwoStatesImagesColumns.COLUMN_URL_UNCHECKED, resource.getUrlUnchecked());
        cv.put(TableTwoStatesImagesColumns.COLUMN_LAST_UPDATED, resource.getLastUpdated());
        db.update(TABLE_TWO_STATES_IMAGES, cv,  TableTwoStatesImagesColumns.COLUMN_NAME + "=?", new String[] {resource.getName()});
        db.close();
    }

    /**
     * Appends a text colour row. The rgb string is stored exactly as given, and later read back as
     * a String.
     */
    public void insertTextColorResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableTextColorsColumns.COLUMN_NAME, resource.getName());
        cv.put(TableTextColorsColumns.COLUMN_RGB, resource.getRGB());
        cv.put(TableTextColorsColumns.COLUMN_LAST_UPDATED, resource.getLastUpdated());
        db.insert(TABLE_TEXT_COLORS, null, cv);
        db.close();
    }

    /**
     * Changes the rgb and last_updated of the text colour rows whose name matches; the name is
     * bound as a query argument, not concatenated into the SQL.
     */
    public void updateTextColorResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableTextColorsColumns.COLUMN_RGB, resource.getRGB());
        cv.put(TableTextColorsColumns.COLUMN_LAST_UPDATED, resource.getLastUpdated());
        db.update(TABLE_TEXT_COLORS, cv, TableTextColorsColumns.COLUMN_NAME + "=?", new String[] {resource.getName()});
        db.close();
    }

    /**
     * Same layout as the text colour insert, but writes to the background colour table.
     */
    public void insertBGColorResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableBGColorsColumns.COLUMN_NAME, resource.getName());
        cv.put(TableBGColorsColumns.COLUMN_RGB, resource.getRGB());
        cv.put(TableBGColorsColumns.COLUMN_LAST_UPDATED, resource.getLastUpdated());
        db.insert(TABLE_BG_COLORS, null, cv);
        db.close();
    }

    /**
     * Same matching rule as the other updates: every BGColors row with an equal name is changed,
     * and a missing name changes nothing.
     */
    public void updateBGColorResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableBGColorsColumns.COLUMN_RGB, resource.getRGB());
        cv.put(TableBGColorsColumns.COLUMN_LAST_UPDATED, resource.getLastUpdated());
        db.update(TABLE_BG_COLORS, cv, TableBGColorsColumns.COLUMN_NAME + "=?", new String[] {resource.getName()});
        db.close();
    }

    /**
     * The start and end colours come from getFromRGB and getToRGB and are stored in from_rgb and
     * to_rgb.
     */
    public void insertBGGRadientColorResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableBGGradientColorsColumns.COLUMN_NAME, resource.getName());
        cv.put(TableBGGradientColorsColumns.COLUMN_FROM_RGB, resource.getFromRGB());
        cv.put(TableBGGradientColorsColumns.COLUMN_TO_RGB, resource.getToRGB());
        cv.put(TableBGGradientColorsColumns.COLUMN_LAST_UPDATED, resource.getLastUpdated());
        db.insert(TABLE_BG_GRADIENT_COLORS, null, cv);
        db.close();
    }

    /**
     * Replaces both gradient ends and the timestamp of the rows whose name matches.
     */
    public void updateBGGRadientColorResource(Resource resource) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableBGGradientColorsColumns.COLUMN_FROM_RGB, resource.getFromRGB());
        cv.put(TableBGGradientColorsColumns.COLUMN_TO_RGB, resource.getToRGB());
        cv.put(TableBGGradientColorsColumns.COLUMN_LAST_UPDATED, resource.getLastUpdated());
        db.update(TABLE_BG_GRADIENT_COLORS, cv, TableBGGradientColorsColumns.COLUMN_NAME + "=?", new String[] {resource.getName()});
        db.close();
    }


    /**
     * Intended for a first fill of the cache: each resource is inserted, never updated, so calling
     * it twice on the same list duplicates every row. Resources whose type matches none of the six
     * branches are skipped without notice. No transaction surrounds the loop, so rows written
     * before a failure stay in the database.
     */
    public void saveAllResources(ArrayList<Resource> allResources) {

        for (Resource resource : allResources) {
            if (resource.getType().equals(Resource.Type.IMAGE)) {
                insertImageResource(resource);
            }
            else if (resource.getType().equals(Resource.Type.TWO_STATES_IMAGE)) {
                insertTwoStatesImageResource(resource);
            }
            else if (resource.getType().equals(Resource.Type.TEXT_COLOR)) {
                insertTextColorResource(resource);
            }
            else if (resource.getType().equals(Resource.Type.BG_COLOR)) {
                insertBGColorResource(resource);
            }
            else if (resource.getType().equals(Resource.Type.BG_GRADIENT_COLOR)) {
                insertBGGRadientColorResource(resource);
            }
            else if (resource.getType().equals(Resource.Type.UI_SETTINGS)) {
                insertUIResource(resource);
            }
        }
    }

    /**
     * Applies changes only to resources stamped later than lasUpdatedLocal, using the update
     * methods, which match existing rows by name and never add new ones.
     */
    public void updateResources(ArrayList<Resource> resources, long lasUpdatedLocal) {

        for (Resource resource : resources) {
            // The comparison is strict. With lasUpdatedLocal = 1000, a resource stamped 1000 is
            // skipped and one stamped 1001 is written. UI settings are filtered by the same
            // timestamp, even though their table does not store it.
            if (resource.getLastUpdated() > lasUpdatedLocal ) {
                if (resource.getType().equals(Resource.Type.IMAGE)) {
                    updateImageResource(resource);
                } else if (resource.getType().equals(Resource.Type.TWO_STATES_IMAGE)) {
                    updateTwoStatesImageResource(resource);
                } else if (resource.getType().equals(Resource.Type.TEXT_COLOR)) {
                    updateTextColorResource(resource);
                } else if (resource.getType().equals(Resource.Type.BG_COLOR)) {
                    updateBGColorResource(resource);
                } else if (resource.getType().equals(Resource.Type.BG_GRADIENT_COLOR)) {
                    updateBGGRadientColorResource(resource);
                }
                else if (resource.getType().equals(Resource.Type.UI_SETTINGS)) {
                    updateUIResource(resource);
                }
            }
        }
    }

    /**
     * Returns an empty list when the table has no rows and null when any exception occurs, so
     * callers must handle both cases.
     */
    public ArrayList<Resource> getAllImages() {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            ArrayList<Resource> allImages = new ArrayList<>();
            db = getReadableDatabase();
            String strSQL = "SELECT " +
                    TableImagesColumns.COLUMN_NAME + "," +
                    TableImagesColumns.COLUMN_URL + "," +
                    TableImagesColumns.COLUMN_LAST_UPDATED +
                    " FROM " + TABLE_IMAGES;
            // A raw query without selection arguments is enough here, because the SQL is built
            // only from the constants above.
            cursor = db.rawQuery(strSQL, null);
            while (cursor.moveToNext()) {
                Resource resource = new Resource();
                resource.setType(Resource.Type.IMAGE);
                // Columns are looked up by name through getColumnIndex, so the order of the SELECT
                // list does not need to match the read order.
                resource.setName(cursor.getString(cursor.getColumnIndex(TableImagesColumns.COLUMN_NAME)));
                resource.setUrl(cursor.getString(cursor.getColumnIndex(TableImagesColumns.COLUMN_URL)));
                resource.setLastUpdated(cursor.getLong(cursor.getColumnIndex(TableImagesColumns.COLUMN_LAST_UPDATED)));
                allImages.add(resource);
            }
            return allImages;
        } catch (Exception e){
            // Any failure, whether opening the database, running the query or reading a column, is
            // reduced to a null result; the cause is not passed on.
            return null;
        } finally {
            // The cleanup runs on both the success and the failure path, and errors while closing
            // are swallowed so they cannot replace the value already returned.
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                if (db != null && db.isOpen())
                    db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads name and rgb only; the Resource objects come back without a last-updated value because
     * the table has none.
     */
    public ArrayList<Resource> getAllUISettings() {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            ArrayList<Resource> allUISettings = new ArrayList<>();
            db = getReadableDatabase();
            String strSQL = "SELECT " +
                    TableUISettings.COLUMN_NAME + "," +
                    TableUISettings.COLUMN_RGB +
                    " FROM " + TABLE_UISETTINGS;
            cursor = db.rawQuery(strSQL, null);
            while (cursor.moveToNext()) {
                Resource resource = new Resource();
                // The type is set from the table being read, since no type column is stored; this
                // is what lets saveAllResources route the objects again later.
                resource.setType(Resource.Type.UI_SETTINGS);
                resource.setName(cursor.getString(cursor.getColumnIndex(TableUISettings.COLUMN_NAME)));
                resource.setRGB(cursor.getString(cursor.getColumnIndex(TableUISettings.COLUMN_RGB)));
                allUISettings.add(resource);
            }
            return allUISettings;
        } catch (Exception e){
            return null;
        } finally {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                if (db != null && db.isOpen())
                    db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same pattern as getAllImages: an empty list for an empty table, null on error, and the
     * cursor and database closed in finally.
     */
    public ArrayList<Resource> getAllTwoStatesImages() {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            ArrayList<Resource> allTwoStatesImages = new ArrayList<Resource>();
            db = this.getReadableDatabase();
            String strSQL = "SELECT " +
                    TableTwoStatesImagesColumns.COLUMN_NAME + "," +
                    TableTwoStatesImagesColumns.COLUMN_URL_CHECKED + "," +
                    TableTwoStatesImagesColumns.COLUMN_URL_UNCHECKED + "," +
                    TableTwoStatesImagesColumns.COLUMN_LAST_UPDATED +
                    " FROM " + TABLE_TWO_STATES_IMAGES;
            cursor = db.rawQuery(strSQL, null);
            while (cursor.moveToNext()) {
                Resource resource = new Resource();
                resource.setType(Resource.Type.TWO_STATES_IMAGE);
                resource.setName(cursor.getString(cursor.getColumnIndex(TableTwoStatesImagesColumns.COLUMN_NAME)));
                resource.setUrlChecked(cursor.getString(cursor.getColumnIndex(TableTwoStatesImagesColumns.COLUMN_URL_CHECKED)));
                resource.setUrlUnchecked(cursor.getString(cursor.getColumnIndex(TableTwoStatesImagesColumns.COLUMN_URL_UNCHECKED)));
                resource.setLastUpdated(cursor.getLong(cursor.getColumnIndex(TableTwoStatesImagesColumns.COLUMN_LAST_UPDATED)));
                allTwoStatesImages.add(resource);
            }
            return allTwoStatesImages;
        } catch (Exception e){
            return null;
        } finally {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                if (db != null && db.isOpen())
                    db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds text colour resources with name, rgb and timestamp, tagged TEXT_COLOR.
     */
    public ArrayList<Resource> getAllTextColors() {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            ArrayList<Resource> allTextColors = new ArrayList<Resource>();
            db = this.getReadableDatabase();
            String strSQL = "SELECT " +
                    TableTextColorsColumns.COLUMN_NAME + "," +
                    TableTextColorsColumns.COLUMN_RGB + "," +
                    TableTextColorsColumns.COLUMN_LAST_UPDATED +
                    " FROM " + TABLE_TEXT_COLORS;
            cursor = db.rawQuery(strSQL, null);
            while (cursor.moveToNext()) {
                Resource resource = new Resource();
                resource.setType(Resource.Type.TEXT_COLOR);
                resource.setName(cursor.getString(cursor.getColumnIndex(TableTextColorsColumns.COLUMN_NAME)));
                resource.setRGB(cursor.getString(cursor.getColumnIndex(TableTextColorsColumns.COLUMN_RGB)));
                resource.setLastUpdated(cursor.getLong(cursor.getColumnIndex(TableTextColorsColumns.COLUMN_LAST_UPDATED)));
                allTextColors.add(resource);
            }
            return allTextColors;
        } catch (Exception e){
            return null;
        } finally {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                if (db != null && db.isOpen())
                    db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds background colour resources, tagged BG_COLOR; the rows come back in whatever order
     * the unordered SELECT returns.
     */
    public ArrayList<Resource> getAllBGColors() {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            ArrayList<Resource> allBGColors = new ArrayList<Resource>();
            db = this.getReadableDatabase();
            String strSQL = "SELECT " +
                    TableBGColorsColumns.COLUMN_NAME + "," +
                    TableBGColorsColumns.COLUMN_RGB + "," +
                    TableBGColorsColumns.COLUMN_LAST_UPDATED +
                    " FROM " + TABLE_BG_COLORS;
            cursor = db.rawQuery(strSQL, null);
            while (cursor.moveToNext()) {
                Resource resource = new Resource();
                resource.setType(Resource.Type.BG_COLOR);
                resource.setName(cursor.getString(cursor.getColumnIndex(TableBGColorsColumns.COLUMN_NAME)));
                resource.setRGB(cursor.getString(cursor.getColumnIndex(TableBGColorsColumns.COLUMN_RGB)));
                resource.setLastUpdated(cursor.getLong(cursor.getColumnIndex(TableBGColorsColumns.COLUMN_LAST_UPDATED)));
                allBGColors.add(resource);
            }
            return allBGColors;
        } catch (Exception e){
            return null;
        } finally {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                if (db != null && db.isOpen())
                    db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds gradient resources with both colour ends, tagged BG_GRADIENT_COLOR, and returns
     * null if any step fails.
     */
    public ArrayList<Resource> getAllBGGradientColors() {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            ArrayList<Resource> allBGGradientColors = new ArrayList<Resource>();
            db = this.getReadableDatabase();
            String strSQL = "SELECT " +
                    TableBGGradientColorsColumns.COLUMN_NAME + "," +
                    TableBGGradientColorsColumns.COLUMN_FROM_RGB + "," +
                    TableBGGradientColorsColumns.COLUMN_TO_RGB + "," +
                    TableBGGradientColorsColumns.COLUMN_LAST_UPDATED +
                    " FROM " + TABLE_BG_GRADIENT_COLORS;
            cursor = db.rawQuery(strSQL, null);

            while (cursor.moveToNext()) {
                Resource resource = new Resource();
                resource.setType(Resource.Type.BG_GRADIENT_COLOR);
                resource.setName(cursor.getString(cursor.getColumnIndex(TableBGGradientColorsColumns.COLUMN_NAME)));
                resource.setFromRGB(cursor.getString(cursor.getColumnIndex(TableBGGradientColorsColumns.COLUMN_FROM_RGB)));
                resource.setToRGB(cursor.getString(cursor.getColumnIndex(TableBGGradientColorsColumns.COLUMN_TO_RGB)));
                resource.setLastUpdated(cursor.getLong(cursor.getColumnIndex(TableBGGradientColorsColumns.COLUMN_LAST_UPDATED)));
                allBGGradientColors.add(resource);
            }
            return allBGGradientColors;
        } catch (Exception e){
            return null;
        } finally {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                if (db != null && db.isOpen())
                    db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Column names for the UI settings table. COLUMN_ID appears only in the CREATE statement; no
     * query reads it back.
     */
    private interface TableUISettings {
        String COLUMN_ID = "_id";
        String COLUMN_NAME = "name";
        String COLUMN_RGB = "rgb";
    }


    /**
     * The column constants are grouped per table so that each CREATE, insert, update and SELECT
     * for a table uses the same strings. Renaming one changes the schema, and that only takes
     * effect on a fresh install or after onUpgrade.
     */
    private interface TableImagesColumns {
        String COLUMN_ID = "_id";
        String COLUMN_NAME = "name";
        String COLUMN_URL= "url";
        String COLUMN_LAST_UPDATED = "last_updated";
    }

    /**
     * The checked and unchecked URL columns must be renamed together with
     * CREATE_TABLE_TWO_STATES_IMAGES and both two-state methods.
     */
    private interface TableTwoStatesImagesColumns {
        String COLUMN_ID = "_id";
        String COLUMN_NAME = "name";
        String COLUMN_URL_CHECKED= "url_checked";
        String COLUMN_URL_UNCHECKED = "url_unchecked";
        String COLUMN_LAST_UPDATED = "last_updated";
    }

    /**
     * The text colour and background colour tables have the same column names but are kept as
     * separate interfaces.
     */
    private interface TableTextColorsColumns {
        String COLUMN_ID = "_id";
        String COLUMN_NAME = "name";
        String COLUMN_RGB= "rgb";
        String COLUMN_LAST_UPDATED = "last_updated";
    }

    private interface TableBGColorsColumns {
        String COLUMN_ID = "_id";
        String COLUMN_NAME = "name";
        String COLUMN_RGB= "rgb";
        String COLUMN_LAST_UPDATED = "last_updated";
    }

    /**
     * from_rgb and to_rgb hold the two ends of a gradient; getAllBGGradientColors reads them by
     * these names.
     */
    private interface TableBGGradientColorsColumns {
        String COLUMN_ID = "_id";
        String COLUMN_NAME = "name";
        String COLUMN_FROM_RGB= "from_rgb";
        String COLUMN_TO_RGB = "to_rgb";
        String COLUMN_LAST_UPDATED = "last_updated";
    }


}
