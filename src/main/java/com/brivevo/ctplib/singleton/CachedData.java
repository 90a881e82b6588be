/*
 * Process-wide cache, keyed by city id, of place types and their subtypes read from the local
 * database. getSubtypeMapByCityId builds on getTypeListByCityId, and getSubtypeListWithImages
 * builds on both, filling subtype icons from the database or, when missing there, from the web and
 * saving them back. Each lookup opens its own DBAdapter and closes it in finally. clearCache
 * empties both maps so that later lookups read the database again.
 */
package com.brivevo.ctplib.singleton;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class CachedData {

	private static CachedData _instance;

	/**
	 * City id to that city's type list; once an entry is put, it is returned as is until
	 * clearCache.
	 */
	private static final HashMap<Long, ArrayList<YellowPagesType>> typeListMap = new HashMap<Long, ArrayList<YellowPagesType>>();
	/**
	 * City id to a map from type id to that type's subtype list.
	 */
	private static final HashMap<Long, HashMap<Long, ArrayList<YellowPagesSubtype>>> subtypeMapMap = new HashMap<Long, HashMap<Long, ArrayList<YellowPagesSubtype>>>();

	private CachedData() {
	}

	public synchronized static CachedData getInstance() {
		if (_instance == null) {
			_instance = new CachedData();
		}
		return _instance;
	}

	public static void clearCache() {
		typeListMap.clear();
		subtypeMapMap.clear();
	}

	public static ArrayList<YellowPagesType> getTypeListByCityId(Context appContext, long cityId) {
		ArrayList<YellowPagesType> result = new ArrayList<YellowPagesType>();

		if (typeListMap.containsKey(cityId)) {
			result = typeListMap.get(cityId);
		} else {
			DBAdapter dbAdapter = new DBAdapter(appContext);
			dbAdapter.open();
			try {
				result = dbAdapter.getTypeList(cityId);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbAdapter.close();
			}
			// The result is cached even when the read threw, so a failed read leaves an empty list
			// cached and is not retried until clearCache.
			typeListMap.put(cityId, result);
		}

		return result;
	}

	public static HashMap<Long, ArrayList<YellowPagesSubtype>> getSubtypeMapByCityId(Context appContext, long cityId) {
		HashMap<Long, ArrayList<YellowPagesSubtype>> result = new HashMap<Long, ArrayList<YellowPagesSubtype>>();

		if (subtypeMapMap.containsKey(cityId)) {
			result = subtypeMapMap.get(cityId);
		} else {
			// Types come from the type cache, which loads them first if needed, and each type's
			// subtypes are read in list order.
			ArrayList<YellowPagesType> typeList = getTypeListByCityId(appContext, cityId);
			int typesLength = typeList.size();
			ArrayList<YellowPagesSubtype> currList = null;
			DBAdapter dbAdapter = new DBAdapter(appContext);
			dbAdapter.open();
			// The first failing type stops the loading; the types read so far are cached
			try {
				for (int i = 0; i < typesLength; i++) {
					long currTypeId = typeList.get(i).getId();
					currList = dbAdapter.getSubtypeList(currTypeId, cityId);
					result.put(Long.valueOf(currTypeId), currList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbAdapter.close();
			}
			subtypeMapMap.put(cityId, result);
		}

		return result;
	}

	public static ArrayList<YellowPagesSubtype> getSubtypeListWithImages(Context appContext, long cityId, long typeId) {
		// The returned list is the cached one, so icons set here stay on the cached subtypes. A type
		// that the cached map lacks (its loading stopped early) has no subtypes.
		ArrayList<YellowPagesSubtype> result = getSubtypeMapByCityId(appContext, cityId).get(typeId);
		if (result == null) {
			result = new ArrayList<YellowPagesSubtype>();
		}
		int resultSize = result.size();

		if (resultSize > 0) {
			DBAdapter dbAdapter = new DBAdapter(appContext);
			dbAdapter.open();
			Bitmap currIcon;
			YellowPagesSubtype currSubtype;
			try {
				// All icon reads and writes for the list share one transaction, which is ended in
				// finally even after a failure.
				dbAdapter.beginTransaction();
				for (int i = 0; i < resultSize; i++) {
					currSubtype = result.get(i);
					currIcon = dbAdapter.getSubtypeIcon(currSubtype.getId());
					if (currIcon != null) {
						currSubtype.setIcon(currIcon);
					} else {
						// An icon missing from the database is downloaded from its URL and written
						// back, so later calls read it locally.
						currSubtype.setIcon(Utils.simpleDownloadImageFromWeb(currSubtype.getIconUrl()));
						dbAdapter.updateSubtypeIcon(currSubtype.getId(), currSubtype.getIcon());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbAdapter.endTransaction();
				dbAdapter.close();
			}
		}

		return result;
	}
}
