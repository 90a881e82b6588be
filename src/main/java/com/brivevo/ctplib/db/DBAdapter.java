/*
 * Gives access to one SQLite database holding cities, yellow-pages types and subtypes, points of
 * interest with image URLs and per-language descriptions, and trips split into days and visits.
 * Every query method uses the db field that open() sets, so open() must be called before any of
 * them, and close() when finished. Reads run a query, turn each row into a model object through
 * that model's cursor constructor, and close the cursor before returning. Most saves try an update
 * first and insert only when no row changed. saveTrips writes trips, days and visits in one
 * transaction, then finds each trip's city through the POI of one of its first-day visits.
 */
package com.brivevo.ctplib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.brivevo.ctplib.model.BasicYellowPagesPlace;
import com.brivevo.ctplib.model.City;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.model.TripDay;
import com.brivevo.ctplib.model.TripVisit;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;
import com.brivevo.ctplib.util.TypeUtil;
import com.brivevo.ctplib.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DBAdapter {

	/**
	 * Columns of the ImagePOI table, which links each image url to a POI through the POI's _id
	 * stored in poid.
	 */
	public static final String KEY_IPOI_URL = "url";
	public static final String KEY_IPOI_POID = "poid";

	// Trip table
	public static final String KEY_TRIP_ID = "_id";
	public static final String KEY_TRIP_CITY_ID = "cityId";
	public static final String KEY_TRIP_CURRENCY = "currency";
	public static final String KEY_TRIP_PRICE = "price";
	public static final String KEY_TRIP_PAID = "is_paid";

	// Trip day table
	public static final String KEY_TRIP_DAY_ID = "_id";
	public static final String KEY_TRIP_DAY_TRIP_ID = "trip_id";
	public static final String KEY_TRIP_DAY_DATE = "date";
	public static final String KEY_TRIP_DAY_TIMEZONE_TYPE = "timezone_type";
	public static final String KEY_TRIP_DAY_TIMEZONE = "timezone";
	/**
	 * Names the same trip_id column as KEY_TRIP_DAY_TRIP_ID.
	 */
	public static final String KEY_TRIP_DAY_NEW_TRIP_ID = "trip_id";

	// Trip visit table
	public static final String KEY_TRIP_VISIT_ID = "visit_id";
	public static final String KEY_TRIP_VISIT_POI_ID = "poi_id";
	public static final String KEY_TRIP_VISIT_START_TIME = "start_time";
	public static final String KEY_TRIP_VISIT_VIS_DUR = "visiting_duration";
	public static final String KEY_TRIP_VISIT_TRIP_DAY_ID = "trip_day_id";
	public static final String KEY_TRIP_VISIT_ARR_TIME = "arrival_time";
	public static final String KEY_TRIP_VISIT_LEAV_TIME = "leaving_time";

	// city table
	public static final String KEY_CITY_ID = "_id";
	public static final String KEY_CITY_NAME = "name";
	public static final String KEY_CITY_LAST_UPDATE_DATE = "last_update_date";
	public static final String KEY_CITY_AVAILABLE_UPDATE_DATE = "available_update_date";
	public static final String KEY_CITY_IS_PAID = "is_paid";

	// type table
	public static final String KEY_TYPE_ID = "_id";
	public static final String KEY_TYPE_NAME = "name";
	public static final String KEY_TYPE_TRIPONLY = "tripsOnly";
	public static final String KEY_TYPE_ATTRIBUTE_VALUE1 = "attributeName1";
	public static final String KEY_TYPE_ATTRIBUTE_VALUE2 = "attributeName2";
	public static final String KEY_TYPE_ATTRIBUTE_VALUE3 = "attributeName3";

	// subtype table
	public static final String KEY_SUBTYPE_ID = "_id";
	public static final String KEY_SUBTYPE_TYPE_ID = "typeid";
	public static final String KEY_SUBTYPE_NAME = "name";
	public static final String KEY_SUBTYPE_TRIPONLY = "tripsOnly";
	public static final String KEY_SUBTYPE_ICON_URL = "icon_url";

	// POI table
	public static final String KEY_POI_ID = "_id";
	public static final String KEY_POI_CITY_ID = "city_id";
	public static final String KEY_POI_TYPEID = "typeid";
	public static final String KEY_POI_SUBTYPEID = "subtypeid";
	public static final String KEY_POI_NAME = "name";
	public static final String KEY_POI_TRIPONLY = "tripsOnly";
	public static final String KEY_POI_DESCRIPTION = "description";
	public static final String KEY_POI_UPDATEDON = "updatedOn";
	public static final String KEY_POI_LAT = "lat";
	public static final String KEY_POI_LON = "lon";
	public static final String KEY_POI_ADDRESS = "address";
	public static final String KEY_POI_ATTRIBUTE_VALUE1 = "attributeValue1";
	public static final String KEY_POI_ATTRIBUTE_VALUE2 = "attributeValue2";
	public static final String KEY_POI_ATTRIBUTE_VALUE3 = "attributeValue3";
	public static final String KEY_POI_URL = "url";

	// tableNames
	public static final String TABLE_TYPE = "Type";
	public static final String TABLE_TRIP = "Trip";
	public static final String TABLE_TRIP_DAY = "TripDay";
	public static final String TABLE_TRIP_VISIT = "TripVisit";
	public static final String TABLE_CITY = "City";
	public static final String TABLE_SUBTYPE = "Subtype";
	public static final String TABLE_POI = "POI";
	public static final String TABLE_IMAGE_POI = "ImagePOI";

	/**
	 * Created in the constructor; db stays null until open() is called.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * Prefix for the log tags that PathUtil.buildPath builds in each method.
	 */
	private static final String BASIC_TAG = DBAdapter.class.getName();

	/**
	 * Only builds the helper; no database is opened until open().
	 */
	public DBAdapter(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Get the database object.
	 * 
	 * @throws android.database.SQLException
	 */
	public void open() {
		// Every other method reads db, so this must run first; calling it again replaces the
		// stored reference.
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Close and release the database.
	 */
	public void close() {
		try {
			// The helper is closed first; the finally block still closes db if that call throws.
			dbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * Starts a transaction on the database.
	 */
	public void beginTransaction() {
		// Must be paired with endTransaction(), which is the only way this adapter ends a
		// transaction.
		db.beginTransaction();
	}

	/**
	 * Marks the current transaction as successful and ends it.
	 */
	public void endTransaction() {
		// The transaction is always marked successful before it ends, so writes made since
		// beginTransaction() are committed; this adapter has no way to roll them back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Check if a record exists in a given table, given its id and the name of the table.
	 * 
	 * @param idColumnName
	 *            the name of the column where the id is stored
	 * @param id
	 *            the id of the searched record
	 * @param table
	 *            the name of the table
	 * @return true if record found
	 */
	public boolean isRecordExisting(String idColumnName, long id, String table) {
		boolean result = false;
		// Table and column names are concatenated into the SQL, while the id is bound as a
		// parameter. COUNT(*) returns a single row, and the result is true only when that count is
		// above zero.
		String query = "SELECT COUNT(*) " + "FROM " + table + " " + "WHERE " + idColumnName + " = ?";
		Cursor cursor = db.rawQuery(query, new String[] { id + "" });
		if (cursor.moveToFirst()) {
			if (cursor.getInt(0) > 0) {
				result = true;
			}
		}
		cursor.close();
		return result;
	}

	public YellowPagesType getTypeById(long typeId) {
		// An empty YellowPagesType is returned instead of null when no row matches.
		YellowPagesType type = new YellowPagesType();
		String query = "SELECT t1.* " + "FROM Type t1 " + "WHERE t1._id = " + typeId;
		Cursor typeCursor = db.rawQuery(query, null);
		if (typeCursor.moveToFirst()) {
			type = new YellowPagesType(typeCursor);
		}
		typeCursor.close();
		return type;
	}

	public ArrayList<YellowPagesType> getTypeList(long cityId) {
		ArrayList<YellowPagesType> typeList = new ArrayList<YellowPagesType>();
		// Returns only types that have at least one POI in the given city, sorted by name.
		String query = "SELECT t1.* " + "FROM Type t1 " + "WHERE t1._id IN " + "(SELECT typeid FROM POI t2 WHERE t2.city_id = " + cityId
				+ ") " + "ORDER BY t1.name";
		Cursor typeCursor = db.rawQuery(query, null);
		while (typeCursor.moveToNext()) {
			typeList.add(new YellowPagesType(typeCursor));
		}
		typeCursor.close();
		return typeList;
	}

	public ArrayList<YellowPagesSubtype> getSubtypeList(long typeId, long cityId) {
		String TAG = PathUtil.buildPath(BASIC_TAG, "getSubtypeList");
		LogUtil.log(Log.INFO, TAG, "typeId : " + typeId + ", cityId : " + cityId);
		// Returns the subtypes of the type that have POIs in the city, sorted by name. Five
		// columns are selected and the icon blob is left out; the icon is read only through
		// getSubtypeIcon.
		String query = "SELECT t1._id, t1.typeid, t1.name, t1.tripsOnly, t1.icon_url " + "FROM Subtype t1 " + "WHERE t1.typeid = "
				+ typeId + " AND t1._id IN " + "(SELECT t2.subtypeid FROM POI t2 WHERE t2.city_id = " + cityId + ") "
				+ "ORDER BY t1.name";

		ArrayList<YellowPagesSubtype> subtypeList = new ArrayList<YellowPagesSubtype>();
		Cursor subtypeCursor = db.rawQuery(query, null);
		while (subtypeCursor.moveToNext()) {
			subtypeList.add(new YellowPagesSubtype(subtypeCursor));
		}
		subtypeCursor.close();
		return subtypeList;
	}

	public Bitmap getSubtypeIcon(long subtypeId) {
		Bitmap result = null;
		// Returns null when the subtype has no row or its icon is null; otherwise the stored bytes
		// are decoded by Utils.array2Bitmap.
		String query = "SELECT icon " + "FROM Subtype " + "WHERE _id = '" + subtypeId + "' AND icon is not null";
		Cursor queryCursor = db.rawQuery(query, null);
		if (queryCursor.moveToFirst()) {
			result = Utils.array2Bitmap(queryCursor.getBlob(0));
		}
		queryCursor.close();
		return result;
	}

	public boolean hasSubtypeIcon(long subtypeId) {
		boolean result = false;
		// Each branch closes the cursor. The result is true only when a non-null icon is stored
		// for the id.
		String query = "SELECT COUNT(1) " + "FROM Subtype " + "WHERE _id = '" + subtypeId + "' AND icon is not null";
		Cursor queryCursor = db.rawQuery(query, null);
		if (queryCursor.moveToFirst()) {
			if (queryCursor.getInt(0) > 0) {
				result = true;
				queryCursor.close();
			} else {
				queryCursor.close();
			}
		} else {
			queryCursor.close();
		}
		return result;
	}

	public String getSubtypeIconUrl(long subtypeId) {
		// Returns an empty string when the subtype has no row. If the row exists but icon_url is
		// null, getString returns null.
		String query = "SELECT icon_url " + "FROM Subtype " + "WHERE _id = '" + subtypeId + "'";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			String result = cursor.getString(0);
			cursor.close();
			return result;
		} else {
			cursor.close();
			return "";
		}
	}

	public void updateSubtypeIcon(long subtypeId, Bitmap icon) {
		// A null icon is ignored and any stored icon is kept. This only updates, so an unknown
		// subtype id writes nothing.
		if (icon != null) {
			ContentValues values = new ContentValues();
			values.put("icon", Utils.convertBitmapToArray(icon));
			db.update("Subtype", values, "_id = '" + subtypeId + "'", null);
		}
	}

	public City getCityById(long cityId) {
		// Returns null when the city is absent, unlike getTypeById and getPOIById, which return
		// empty objects. saveCity depends on this null to choose between insert and update.
		City city = null;
		Cursor cityCursor = db.query("City", null, "_id = " + cityId, null, null, null, null);
		if (cityCursor.moveToFirst()) {
			city = new City(cityCursor);
		}
		cityCursor.close();
		return city;
	}

	public long saveCity(City city) {
		long insert = 0;
		// A new row is inserted without available_update_date, while the update path through
		// updateCity writes every value, including that column. Returns the insert result for a
		// new city and 0 when an existing city is updated.
		if (getCityById(city.getId()) == null) {
			ContentValues cv = city.getContentValues();
			cv.remove(DBAdapter.KEY_CITY_AVAILABLE_UPDATE_DATE);
			insert = db.insert("City", null, cv);
		} else {
			updateCity(city);
		}
		return insert;
	}

	public int updateCity(City city) {
		return db.update("City", city.getContentValues(), "_id = ?", new String[] { String.valueOf(city.getId()) });
	}

	/**
	 * Sets only available_update_date and returns the number of rows changed, which is 0 for an
	 * unknown id.
	 */
	public int updateCity(long id, int avaibleUpdateDate) {
		ContentValues cv = new ContentValues();
		cv.put(DBAdapter.KEY_CITY_AVAILABLE_UPDATE_DATE, avaibleUpdateDate);
		return db.update("City", cv, "_id = ?", new String[] { String.valueOf(id) });
	}

	public int updateCityIsPaid(long id, boolean isPaid) {
		ContentValues values = new ContentValues();
		// The flag is stored as an int through TypeUtil, and isCityPaid reads it back the same
		// way.
		values.put(KEY_CITY_IS_PAID, TypeUtil.convertBoolToInt(isPaid));
		return db.update("City", values, "_id = " + String.valueOf(id), null);
	}

	public boolean isCityPaid(long id) {
		// Returns false both when the city is unpaid and when it does not exist.
		boolean result = false;
		Cursor cursor = db.query("City", new String[] { KEY_CITY_IS_PAID }, "_id = " + String.valueOf(id), null, null, null, null);
		if (cursor.moveToFirst()) {
			result = TypeUtil.convertIntToBool(cursor.getInt(0));
		}
		cursor.close();
		return result;
	}

	public void saveType(YellowPagesType type) {
		ContentValues cv = type.getContentValues();
		// Update first; insert only when no row has that _id. The same values are used for the
		// insert.
		int updatedRows = db.update("Type", cv, "_id = ?", new String[] { String.valueOf(type.getId()) });
		if (updatedRows == 0) {
			db.insert("Type", null, cv);
		}
	}

	public void saveSubType(YellowPagesSubtype subtype) {
		ContentValues cv = subtype.getContentValues();
		// The id is compared as a quoted literal here, as in the other Subtype queries.
		int updatedRows = db.update("Subtype", cv, "_id = '" + subtype.getId() + "'", null);
		if (updatedRows == 0) {
			db.insert("Subtype", null, cv);
		}
	}

	public void savePOIIfNotExist(YellowPagesPlace place) {
		String TAG = PathUtil.buildPath(BASIC_TAG, "savePOIIfNotExist");
		// A POI counts as stored when getPOINameById returns a name that TypeUtil.isStringNotNull
		// accepts. Otherwise savePOI runs, and it also replaces the image URLs.
		if (!TypeUtil.isStringNotNull(getPOINameById(place.getId()))) {
			LogUtil.log(Log.INFO, TAG, "save POI with ID : " + place.getId());
			savePOI(place);
		}
	}

	public void savePOI(YellowPagesPlace place) {
		ContentValues cv = place.getContentValues();
		int updatedRows = db.update("POI", cv, "_id = ?", new String[] { String.valueOf(place.getId()) });
		if (updatedRows == 0) {
			// _id is added only for the insert, since the update finds the row through its where
			// clause.
			cv.put(KEY_POI_ID, place.getId());
			db.insert("POI", null, cv);
		}
		// The image URLs replace those stored for this POI, unless the place has none.
		saveImageURLS(place.getId(), place.getImageUrlList());
	}

	public ArrayList<City> getCityList() {
		ArrayList<City> cityList = new ArrayList<City>();
		// Returns all cities ordered by name.
		Cursor cityCursor = db.query("City", null, null, null, null, null, "name");
		while (cityCursor.moveToNext()) {
			cityList.add(new City(cityCursor));
		}
		cityCursor.close();
		return cityList;
	}

	public ArrayList<String> getPOIImageURLList(long poiID) {
		ArrayList<String> urlList = new ArrayList<String>();
		// There is no ORDER BY, so URLs come back in whatever order SQLite returns them.
		String query = "SELECT url " + "FROM ImagePOI " + "WHERE poid = " + poiID;
		Cursor urlCursor = db.rawQuery(query, null);
		while (urlCursor.moveToNext()) {
			String currURL = urlCursor.getString(0);
			urlList.add(currURL);
		}
		urlCursor.close();
		return urlList;
	}

	public ArrayList<YellowPagesPlace> getPOIList(long typeId, long subtypeId, long cityId) {
		ArrayList<YellowPagesPlace> placeList = new ArrayList<YellowPagesPlace>();
		Cursor placeCursor = db.query("POI", null, "city_id = " + cityId + " AND typeid = " + typeId + " AND subtypeid = '"
				+ subtypeId + "'", null, null, null, "name");
		while (placeCursor.moveToNext()) {
			YellowPagesPlace currPlace = new YellowPagesPlace(placeCursor);
			// Each place runs its own ImagePOI query to fill its URL list.
			currPlace.setImageUrlList(getPOIImageURLList(currPlace.getId()));
			placeList.add(currPlace);
		}
		placeCursor.close();
		return placeList;
	}

	public YellowPagesPlace getPOIById(long poiId) {
		// An empty YellowPagesPlace is returned when no row matches. The image URL list is not
		// loaded here, unlike in getPOIList.
		YellowPagesPlace result = new YellowPagesPlace();
		Cursor placeCursor = db.query("POI", null, "_id = " + poiId, null, null, null, null);
		if (placeCursor.moveToFirst()) {
			result = new YellowPagesPlace(placeCursor);
		}
		placeCursor.close();
		return result;
	}

	public String getPOINameById(long poiId) {
		// Returns null when no POI has this id. The id is bound as a parameter.
		String result = null;
		Cursor cursor = db.query("POI", new String[] { KEY_POI_NAME }, KEY_POI_ID + " = ?", new String[] { String.valueOf(poiId) },
				null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	public boolean isDescriptionLoaded(long poiId, String languageSuffix) {
		boolean result = false;
		// languageSuffix is appended to the column name, so each language has its own description
		// column. The result is true when the count of rows with an empty or null value is zero,
		// which is also the case when no POI has this id.
		String query = "SELECT COUNT(1) " + "FROM POI " + "WHERE _id = " + poiId + " AND (description" + languageSuffix
				+ " LIKE '' OR description" + languageSuffix + " IS NULL)";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			if (cursor.getInt(0) == 0) {
				result = true;
			}
		}
		cursor.close();
		return result;
	}

	public void saveDescription(long poiId, String languageSuffix, String description) {
		ContentValues values = new ContentValues();
		// Writes into the language-specific column by update only; an unknown POI id writes
		// nothing.
		values.put(KEY_POI_DESCRIPTION + languageSuffix, description);
		db.update("POI", values, "_id = " + poiId, null);
	}

	public String getDescription(long poiId, String languageSuffix) {
		// Returns an empty string when no POI matches. A stored null comes back as null from
		// getString.
		String result = "";
		Cursor selCursor = db.query("POI", new String[] { KEY_POI_DESCRIPTION + languageSuffix }, "_id = " + poiId, null, null,
				null, null);
		if (selCursor.moveToFirst()) {
			result = selCursor.getString(0);
		}
		selCursor.close();
		return result;
	}

	public boolean areImageURLSLoaded(long poiId) {
		boolean result = false;
		// True when at least one image URL row exists for the POI.
		String query = "SELECT COUNT(1) " + "FROM ImagePOI " + "WHERE poid = " + poiId;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			if (cursor.getInt(0) > 0) {
				result = true;
			}
		}
		cursor.close();
		return result;
	}

	public void saveImageURLS(long poiID, ArrayList<String> imageURLList) {
		// A null or empty list returns before anything is deleted, so the URLs already stored for
		// the POI are kept.
		if (imageURLList == null || imageURLList.isEmpty()) {
			return;
		}
		int imagesCounter = imageURLList.size();
		// The delete and the inserts commit together when endTransaction() runs.
		beginTransaction();
		// The list replaces the URLs stored for this POI, so a place saved again keeps one copy of each.
		db.delete("ImagePOI", KEY_IPOI_POID + " = ?", new String[] { String.valueOf(poiID) });
		for (int i = 0; i < imagesCounter; i++) {
			// skip entries that are not valid URLs
			try {
				// The URL object is built only to check the string. A malformed entry is skipped,
				// so of three entries with one malformed, two rows are stored; if every entry is
				// malformed, the old rows are deleted and none are added.
				@SuppressWarnings("unused")
				URL url = new URL(imageURLList.get(i));
			} catch (MalformedURLException e) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put(KEY_IPOI_POID, poiID);
			values.put(KEY_IPOI_URL, imageURLList.get(i));
			db.insert("ImagePOI", null, values);
		}
		endTransaction();
	}

	public ArrayList<YellowPagesPlace> getNearestPlaces(long cityId, Location loc, double distance, String limit) {
		ArrayList<YellowPagesPlace> result = new ArrayList<YellowPagesPlace>();
		double lat = loc.getLatitude();
		double lon = loc.getLongitude();
		// Squared plain distance in raw degree units, with no correction for latitude; the
		// coordinates are written into the SQL as text.
		String squaredDistance = "(lat - " + lat + ")*(lat - " + lat + ") + " + "(lon - " + lon + ")*(lon - " + lon + ")";
		// The threshold is distance squared over 10000, so distance is read as hundredths of a
		// degree. For example, distance 50 gives 2500/10000 = 0.25, a radius of 0.5 degrees.
		String withinDistanceInCity = "<= " + Double.toString(distance * distance / 10000) + " AND city_id = " + cityId;
		// The where clause joins the distance expression to the threshold text. Rows are sorted
		// nearest first, and limit is passed as the LIMIT clause. Image URL lists are not loaded.
		Cursor placeCursor = db.query("POI", null, squaredDistance + withinDistanceInCity, null, null, null, squaredDistance, limit);
		while (placeCursor.moveToNext()) {
			YellowPagesPlace currPlace = new YellowPagesPlace(placeCursor);
			result.add(currPlace);
		}
		placeCursor.close();
		return result;
	}

	/**
	 * Save list of trips.
	 * 
	 * @param tripList
	 *            is a list of {@link Trip} to be stored
	 * @throws Exception
	 *             if the trip(s) already exists
	 */
	public void saveTrips(ArrayList<Trip> tripList) throws Exception {
		String TAG = PathUtil.buildPath(BASIC_TAG, "saveTrips");
		LogUtil.log(Log.INFO, TAG, "is called");
		// A null or empty list returns before any transaction starts.
		if (tripList == null || tripList.isEmpty()) {
			return;
		}

		beginTransaction();
		int tripsLength = tripList.size();
		for (int i = 0; i < tripsLength; i++) {
			Trip currTrip = tripList.get(i);
			// Duplicates are checked trip by trip inside the transaction. Because endTransaction()
			// commits, trips written earlier in this call stay saved: for a list of A, B, C where
			// B already exists, A with its days and visits is committed, the exception is thrown,
			// and C is not written.
			if (hasTrip(currTrip.getId())) {
				endTransaction();
				throw new Exception("Duplicate id!");
			}

			ArrayList<TripDay> dayList = currTrip.getDayList();
			int daysLength = dayList.size();

			// insert trip record
			ContentValues tripValues = currTrip.getContentValues();
			db.insert("Trip", null, tripValues);

			for (int j = 0; j < daysLength; j++) {
				// insert day record
				TripDay currDay = dayList.get(j);

				ArrayList<TripVisit> visitList = currDay.getVisitList();
				int visitsLength = visitList.size();

				// The day gets its trip id before its values are built, so the TripDay row points
				// to the trip.
				currDay.setTripId(currTrip.getId());
				LogUtil.log(Log.INFO, TAG, "day id : " + currDay.getId() + ", trip id : " + currDay.getTripId());
				ContentValues dayValues = currDay.getContentValues();
				db.insert("TripDay", null, dayValues);

				for (int k = 0; k < visitsLength; k++) {
					// insert visit record
					TripVisit currVisit = visitList.get(k);
					// Each visit takes its day id from the TripDay object, not from the insert
					// result, so days must already carry their ids.
					currVisit.setTripDayId(currDay.getId());
					ContentValues visitValues = currVisit.getContentValues();
					db.insert("TripVisit", null, visitValues);
				}
			}
		}
		endTransaction();

		// save the city for each trip
		for (int i = 0; i < tripsLength; i++) {
			Trip currTrip = tripList.get(i);
			if (currTrip.getDayList().isEmpty() || currTrip.getDayList().get(0).getVisitList().isEmpty()) {
				continue;
			}
			ArrayList<TripVisit> visitList = tripList.get(i).getDayList().get(0).getVisitList();
			int visitsLength = visitList.size();
			for (int j = 0; j < visitsLength; j++) {
				// The first visit of the first day whose POI joins to a City row decides the city;
				// the loop then breaks.
				long poiId = tripList.get(i).getDayList().get(0).getVisitList().get(j).getPoiId();
				// Joins City and POI on the POI's city_id column.
				String cityQuery = "SELECT t1.* " + "FROM City t1, POI t2 " + "WHERE t2._id = " + poiId + " " + "AND "
						+ "t1." + DBAdapter.KEY_CITY_ID + " = t2." + KEY_POI_CITY_ID;
				Cursor cityCursor = db.rawQuery(cityQuery, null);
				City currCity = new City();
				if (cityCursor.moveToFirst()) {
					currCity.setValuesFromCursor(cityCursor);
					currTrip.setCity(currCity);
					cityCursor.close();
					break;
				}
				cityCursor.close();
			}
		}
	}

	public void updateTrip(Trip currTrip) {
		// Updates only an existing trip, and never inserts; its days and visits are left
		// untouched.
		if (hasTrip(currTrip.getId())) {
			ContentValues tripValues = currTrip.getContentValues();
			db.update("Trip", tripValues, "_id = ?", new String[] { String.valueOf(currTrip.getId()) });
		}
	}

	public int updateTripPaid(String tripId, boolean isPaid) {
		ContentValues values = new ContentValues();
		values.put(DBAdapter.KEY_TRIP_PAID, TypeUtil.convertBoolToInt(isPaid));
		// Returns the number of trip rows changed, which is 0 for an unknown id.
		return db.update("Trip", values, "_id = ?", new String[] { String.valueOf(tripId) });
	}

	private boolean hasTrip(String id) {
		// The id is bound as a parameter; true when at least one row matches.
		String query = "SELECT COUNT(1) " + "FROM Trip " + "WHERE _id = ?";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
		boolean result = false;
		if (cursor.moveToFirst()) {
			if (cursor.getInt(0) >= 1) {
				result = true;
			} else {
				result = false;
			}
		}
		cursor.close();
		return result;
	}

	public void deleteTrips() {
		String delTripQuery = "DELETE FROM " + TABLE_TRIP;
		String delTripDayQuery = "DELETE FROM " + TABLE_TRIP_DAY;
		String delTripVisitQuery = "DELETE FROM " + TABLE_TRIP_VISIT;
		// Visits go first, then days, then trips, so a failure part way leaves parent rows rather
		// than children without them. The three deletes are not wrapped in a transaction.
		db.execSQL(delTripVisitQuery);
		db.execSQL(delTripDayQuery);
		db.execSQL(delTripQuery);
	}

	public ArrayList<Trip> getTrips(String tripId) {
		String TAG = PathUtil.buildPath(BASIC_TAG, "getTrips");
		// Caches each city by id so it is read once per call; a missing city is cached as null and
		// set on its trips as null.
		HashMap<Long, City> cityMap = new HashMap<Long, City>();
		ArrayList<Trip> result = new ArrayList<Trip>();
		LogUtil.log(Log.INFO, TAG, "is called");
		String whereClause = null;
		String[] whereArgs = null;
		// When TypeUtil.isStringNotNull rejects tripId, the query has no filter and every trip is
		// loaded.
		if (TypeUtil.isStringNotNull(tripId)) {
			whereClause = DBAdapter.KEY_TRIP_ID + " = ?";
			whereArgs = new String[] { tripId };
		}
		Cursor tripCursor = db.query(DBAdapter.TABLE_TRIP, null, whereClause, whereArgs, null, null, null);
		while (tripCursor.moveToNext()) {
			Trip currTrip = new Trip(tripCursor);
			long cityId = currTrip.getCityId();
			if (!cityMap.containsKey(cityId)) {
				cityMap.put(cityId, getCityById(cityId));
			}
			currTrip.setCity(cityMap.get(cityId));
			result.add(currTrip);
		}
		tripCursor.close();
		LogUtil.log(Log.INFO, TAG, result.size() + " trips found");
		for (Trip currTrip : result) {
			whereClause = null;
			whereArgs = null;
			if (TypeUtil.isStringNotNull(currTrip.getId())) {
				whereClause = DBAdapter.KEY_TRIP_DAY_TRIP_ID + " = ?";
				whereArgs = new String[] { currTrip.getId() };
			}
			// Days are appended to each trip's existing day list, matched on trip_id.
			Cursor dayCursor = db.query(DBAdapter.TABLE_TRIP_DAY, null, whereClause, whereArgs, null, null, null);
			while (dayCursor.moveToNext()) {
				TripDay currDay = new TripDay(dayCursor);
				currTrip.getDayList().add(currDay);
			}
			dayCursor.close();
			LogUtil.log(Log.INFO, TAG, currTrip.getDayList().size() + " days found for trip id : " + currTrip.getId());
			for (TripDay currDay : currTrip.getDayList()) {
				// Visits are loaded per day and matched on the day's id.
				Cursor visitCursor = db.query(DBAdapter.TABLE_TRIP_VISIT, null, KEY_TRIP_VISIT_TRIP_DAY_ID + " = ?",
						new String[] { String.valueOf(currDay.getId()) }, null, null, null);
				while (visitCursor.moveToNext()) {
					TripVisit currVisit = new TripVisit(visitCursor);
					currDay.getVisitList().add(currVisit);
				}
				visitCursor.close();
			}
		}
		return result;
	}

	public boolean areTripsEmpty() {
		String selectQuery = "SELECT COUNT(1) FROM " + TABLE_TRIP;
		// Starts true, so the result is false only when the trip count is above zero.
		boolean result = true;
		Cursor selectCursor = db.rawQuery(selectQuery, null);
		if (selectCursor.moveToFirst()) {
			if (selectCursor.getInt(0) > 0) {
				result = false;
			}
		}
		selectCursor.close();
		return result;
	}

	public ArrayList<BasicYellowPagesPlace> getAllBasicYellowPagesPlaces(long cityId, long typeId){
		// Selects only the five columns that BasicYellowPagesPlace is built from, filtered by type
		// and city and ordered by name.
		String query = "SELECT t1._id, t1.city_id, t1.typeid, t1.subtypeid, t1.name " + "FROM "
				+ DBAdapter.TABLE_POI + " t1 WHERE " + DBAdapter.KEY_POI_TYPEID + " = "
				+ typeId + " AND " + DBAdapter.KEY_POI_CITY_ID + " = " + cityId
				+ " ORDER BY name";
		
		Cursor cursor = db.rawQuery(query, null);
		ArrayList<BasicYellowPagesPlace> result = new ArrayList<BasicYellowPagesPlace>();
		while (cursor.moveToNext()) {
			result.add(new BasicYellowPagesPlace(cursor));
		}
		cursor.close();
		
		return result;
	}

	public ArrayList<YellowPagesPlace> getPOIListByFilters(long cityId, ArrayList<Long> typeIdList, ArrayList<Long> subtypeIdList,
			double distance, Location loc) {
		ArrayList<YellowPagesPlace> result = new ArrayList<YellowPagesPlace>();

		// An empty type list or an empty subtype list leaves its clause empty, and the method then
		// returns an empty list without querying. For example, types 3 and 5 with subtype 7 give "
		// AND t1.typeid IN (3,5) AND t1.subtypeid IN ('7')".
		int typeIDsLength = typeIdList.size();
		int subtypeIDsLength = subtypeIdList.size();

		String whereTypeIds = "(";
		if (typeIDsLength > 0) {
			for (int i = 0; i < typeIDsLength; i++) {
				whereTypeIds += typeIdList.get(i) + ",";
			}
		}
		if (!whereTypeIds.equals("(")) {
			// subSequence drops the trailing comma before the closing parenthesis is added.
			whereTypeIds = " AND t1.typeid IN " + whereTypeIds.subSequence(0, whereTypeIds.length() - 1) + ")";
		} else {
			whereTypeIds = "";
		}
		if (!whereTypeIds.equals("")) {
			String whereSubtypeIds = "(";
			if (subtypeIDsLength > 0) {
				for (int i = 0; i < subtypeIDsLength; i++) {
					whereSubtypeIds += "'" + subtypeIdList.get(i) + "',";
				}
			}
			if (!whereSubtypeIds.equals("(")) {
				whereSubtypeIds = " AND t1.subtypeid IN " + whereSubtypeIds.subSequence(0, whereSubtypeIds.length() - 1) + ")";
			} else {
				whereSubtypeIds = "";
			}
			if (!whereSubtypeIds.equals("")) {
				String whereDistance = "";
				// The distance filter is added only when distance is above zero and a location is
				// given. It uses the same degree-based metric and distance squared over 10000
				// threshold as getNearestPlaces.
				if (distance > 0 && loc != null) {
					whereDistance = " AND (t1.lat - " + loc.getLatitude() + ")*(t1.lat - " + loc.getLatitude() + ") + "
							+ "(t1.lon - " + loc.getLongitude() + ")*(t1.lon  - " + loc.getLongitude() + ")" + "<= "
							+ Double.toString(distance * distance / 10000) + " AND t1.city_id = " + cityId;
				}

				String query = "SELECT t1.* " + "FROM POI t1 " + "WHERE t1.city_id = " + cityId + whereTypeIds + whereSubtypeIds
						+ whereDistance + " order by name";
				// Logs the full built query under the tag filter_query.
				Log.i("filter_query", query);
				Cursor selectCursor = db.rawQuery(query, null);
				while (selectCursor.moveToNext()) {
					// Image URL lists are not loaded for these places.
					YellowPagesPlace currPlace = new YellowPagesPlace(selectCursor);
					result.add(currPlace);
				}
				selectCursor.close();
			}
		}
		return result;
	}
}
