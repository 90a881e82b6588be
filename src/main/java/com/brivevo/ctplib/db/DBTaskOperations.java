/*
 * Wraps each local-database operation in an anonymous AbstractBasicTask whose doInBackground
 * creates a new DBAdapter, opens it, makes one adapter call and closes it in a finally block.
 * Every public method follows the same order: build the task, attach the start and end listeners,
 * then call execute. Results therefore reach the caller only through the OnEndListener. No state
 * is shared between tasks, since each opens and closes its own adapter. Exceptions are printed and
 * replaced by a fallback result of 0, false or null.
 */
package com.brivevo.ctplib.db;

import android.content.Context;
import android.util.Log;

import com.brivevo.ctplib.interfaces.OnEndListener;
import com.brivevo.ctplib.interfaces.OnStartListener;
import com.brivevo.ctplib.model.BasicYellowPagesPlace;
import com.brivevo.ctplib.model.City;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.model.TripDay;
import com.brivevo.ctplib.model.TripVisit;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.task.abstracts.AbstractBasicTask;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;

import java.util.ArrayList;

/**
 * Local database task wrapper
 * 
 */
public class DBTaskOperations {

  /** basic TAG */
  private static final String BASIC_TAG      = DBTaskOperations.class.getName();

  /**
   * Update is paid value in LOCAL DB
   * 
   * @param context
   * @param cityId
   * @param isPaid
   * @param onStartListener
   * @param onEndListener
   */
  public static void runUpdateCityIsPaidTask(Context context, final long cityId,
      final boolean isPaid, OnStartListener onStartListener,
      OnEndListener<Integer> onEndListener) {
    // The task resolves to whatever updateCityIsPaid returns for cityId. A failure also yields 0,
    // so the end listener cannot tell a thrown exception from a result of 0.
    AbstractBasicTask<Integer> updateCityIsPaidTask = new AbstractBasicTask<Integer>(
        context) {
      @Override
      protected Integer doInBackground(Void... arg0) {
        int result = 0;

        DBAdapter dbAdapter = new DBAdapter(context);
        // The adapter is opened before the try; from then on, the finally block closes it on every
        // path, whether the call returns or throws.
        dbAdapter.open();
        try {
          result = dbAdapter.updateCityIsPaid(cityId, isPaid);
        } catch (Exception e) {
          result = 0;
          e.printStackTrace();
        } finally {
          dbAdapter.close();
        }

        return result;
      }

    };
    // Both listeners are attached before execute so they are in place from the moment the task
    // starts.
    updateCityIsPaidTask.setOnStartListener(onStartListener);
    updateCityIsPaidTask.setOnEndListener(onEndListener);
    updateCityIsPaidTask.execute();
  }

  /**
   * check if the city is paid
   * 
   * @param context
   * @param cityId
   * @param onStartListener
   * @param onEndListener
   */
  public static void runIsCityPaidTask(Context context, final long cityId,
      OnStartListener onStartListener, OnEndListener<Boolean> onEndListener) {
    // Yields isCityPaid for cityId, or false when the lookup throws. False therefore covers both
    // an unpaid city and a failed read.
    AbstractBasicTask<Boolean> isCityPaidTask = new AbstractBasicTask<Boolean>(
        context) {
      @Override
      protected Boolean doInBackground(Void... arg0) {
        boolean result = false;

        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        try {
          result = dbAdapter.isCityPaid(cityId);
        } catch (Exception e) {
          result = false;
          e.printStackTrace();
        } finally {
          dbAdapter.close();
        }

        return result;
      }

    };
    isCityPaidTask.setOnStartListener(onStartListener);
    isCityPaidTask.setOnEndListener(onEndListener);
    isCityPaidTask.execute();
  }

  /**
   * Get Trips for the id passed as parameter
   * 
   * @param context
   * @param tripId
   * @param onStartListener
   * @param onEndListener
   */
  public static void runGetTripsTask(Context context, final String tripId,
      OnStartListener onStartListener,
      OnEndListener<ArrayList<Trip>> onEndListener) {
    AbstractBasicTask<ArrayList<Trip>> getTripsTask = new AbstractBasicTask<ArrayList<Trip>>(
        context) {

      @Override
      protected ArrayList<Trip> doInBackground(Void... arg0) {
        // The result stays null when getTrips throws, so the end listener must treat null as a
        // failed read, distinct from an empty list.
        ArrayList<Trip> result = null;

        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        try {
          result = dbAdapter.getTrips(tripId);
        } catch (Exception e) {
          result = null;
          e.printStackTrace();
        } finally {
          dbAdapter.close();
        }

        return result;
      }

    };
    getTripsTask.setOnStartListener(onStartListener);
    getTripsTask.setOnEndListener(onEndListener);
    getTripsTask.execute();
  }

  /**
   * Do the save task
   * 
   * @param context
   * @param trips
   * @param onStartListener
   * @param onEndListener
   */
  public static void runSaveTripsTask(Context context,
      final ArrayList<Trip> trips, OnStartListener onStartListener,
      OnEndListener<Void> onEndListener) {
    // The end listener always receives null. A failed saveTrips is not reported to it and shows
    // only as a printed stack trace.
    AbstractBasicTask<Void> saveTripsTask = new AbstractBasicTask<Void>(context) {

      @Override
      protected Void doInBackground(Void... arg0) {
        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        try {
          dbAdapter.saveTrips(trips);
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          dbAdapter.close();
        }

        // The Void result type allows only null as a return value.
        return null;
      }

    };
    saveTripsTask.setOnStartListener(onStartListener);
    saveTripsTask.setOnEndListener(onEndListener);
    saveTripsTask.execute();
  }

  /**
   * saves every POI of the given trip days that is not stored yet, in one
   * transaction
   * 
   * @param context
   * @param tripDays
   * @param onStartListener
   * @param onEndListener
   */
  public static void runSaveTripPOIIfNotExist(Context context,
      final ArrayList<TripDay> tripDays, OnStartListener onStartListener,
      OnEndListener<Void> onEndListener) {
    // TAG joins the class name and this method's name through PathUtil.buildPath, so the log lines
    // below can be traced to this method.
    final String TAG = PathUtil.buildPath(BASIC_TAG, "runSaveTripPOIIfNotExist");

    AbstractBasicTask<Void> saveTripPOIIfNotExistTask = new AbstractBasicTask<Void>(
        context) {
      @Override
      protected Void doInBackground(Void... arg0) {
        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        try {
          // All POI saves run inside one transaction begun here and ended in the finally block, so
          // the transaction is ended even when the loop stops early.
          dbAdapter.beginTransaction();
          YellowPagesPlace poi;
          for (TripDay day : tripDays) {
            // Visits are walked day by day, in list order. A null place makes poi.getId() throw,
            // which jumps to the catch and skips every later visit. For example, with three visits
            // and a null place at the second, only the first is passed to savePOIIfNotExist.
            for (TripVisit visit : day.getVisitList()) {
              poi = visit.getPlace();

              LogUtil.log(Log.INFO, TAG, "trying to save POI with id : "
                  + poi.getId() + " ...");
              dbAdapter.savePOIIfNotExist(poi);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          // endTransaction comes before close so the transaction is finished while the adapter is
          // still open.
          dbAdapter.endTransaction();
          dbAdapter.close();
        }

        return null;
      }
    };

    saveTripPOIIfNotExistTask.setOnStartListener(onStartListener);
    saveTripPOIIfNotExistTask.setOnEndListener(onEndListener);
    saveTripPOIIfNotExistTask.execute();
  }

  /**
   * update is paid for Trip with id = tripId
   * 
   * @param context
   * @param tripId
   * @param isPaid
   * @param onStartListener
   * @param onEndListener
   */
  public static void runUpdateTripIsPaidTask(Context context,
      final String tripId, final boolean isPaid,
      OnStartListener onStartListener, OnEndListener<Integer> onEndListener) {
    AbstractBasicTask<Integer> updateTripIsPaidTask = new AbstractBasicTask<Integer>(
        context) {
      @Override
      protected Integer doInBackground(Void... arg0) {
        int updatedRecords = 0;
        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        try {
          // updatedRecords holds the count returned by updateTripPaid for tripId, or 0 if it
          // threw. A 0 therefore means either that no row was updated or that the update failed.
          updatedRecords = dbAdapter.updateTripPaid(tripId, isPaid);
        } catch (Exception e) {
          updatedRecords = 0;
          e.printStackTrace();
        } finally {
          dbAdapter.close();
        }

        return updatedRecords;
      }
    };

    updateTripIsPaidTask.setOnStartListener(onStartListener);
    updateTripIsPaidTask.setOnEndListener(onEndListener);
    updateTripIsPaidTask.execute();
  }

  /**
   * runs the task that loads the city list
   * @param context
   * @param onStartListener
   * @param onEndListener
   */
  public static void runGetCitiesTask(Context context,
      OnStartListener onStartListener,
      OnEndListener<ArrayList<City>> onEndListener) {
    AbstractBasicTask<ArrayList<City>> getCitiesTask = new AbstractBasicTask<ArrayList<City>>(
        context) {
      @Override
      protected ArrayList<City> doInBackground(Void... arg0) {
        ArrayList<City> result = null;
        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();

        try {
          // getCityList takes no filter arguments. If it throws, null reaches the end listener.
          result = dbAdapter.getCityList();
        } catch (Exception e) {
          result = null;
          e.printStackTrace();
        } finally {
          dbAdapter.close();
        }

        return result;
      }

    };
    getCitiesTask.setOnStartListener(onStartListener);
    getCitiesTask.setOnEndListener(onEndListener);
    getCitiesTask.execute();
  }

  /**
   * runs the {@link AbstractBasicTask} for {@link YellowPagesSubtype}
   * @param context
   * @param typeId
   * @param cityId
   * @param onStartListener
   * @param onEndListener
   */
  public static void runGetSubtypeListTask(Context context, final long typeId,
      final long cityId, OnStartListener onStartListener,
      OnEndListener<ArrayList<YellowPagesSubtype>> onEndListener) {
    AbstractBasicTask<ArrayList<YellowPagesSubtype>> getSubtypeListTask = new AbstractBasicTask<ArrayList<YellowPagesSubtype>>(
        context) {

      @Override
      protected ArrayList<YellowPagesSubtype> doInBackground(Void... arg0) {
        ArrayList<YellowPagesSubtype> result = null;
        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();

        try {
          // Passes typeId first and cityId second to getSubtypeList. If it throws, null reaches
          // the end listener instead of a list.
          result = dbAdapter.getSubtypeList(typeId, cityId);
        } catch (Exception e) {
          result = null;
          e.printStackTrace();
        } finally {
          dbAdapter.close();
        }
        return result;
      }
    };

    getSubtypeListTask.setOnStartListener(onStartListener);
    getSubtypeListTask.setOnEndListener(onEndListener);
    getSubtypeListTask.execute();
  }
  
  /**
   * get all basic yellow pages places
   * 
   * @param context
   * @param typeId
   * @param cityId
   * @param onStartListener
   * @param onEndListener
   */
  public static void runGetAllBasicYellowPagesPlaces(Context context,
      final long typeId, final long cityId,
      OnStartListener onStartListener,
      OnEndListener<ArrayList<BasicYellowPagesPlace>> onEndListener) {

    AbstractBasicTask<ArrayList<BasicYellowPagesPlace>> getPlaces = new AbstractBasicTask<ArrayList<BasicYellowPagesPlace>>(
        context) {

      @Override
      protected ArrayList<BasicYellowPagesPlace> doInBackground(Void... arg0) {
        ArrayList<BasicYellowPagesPlace> result = null;

        DBAdapter dbAdapter = new DBAdapter(context);
        dbAdapter.open();
        try {
          // The argument order differs here: cityId comes first and typeId second. This is the
          // reverse of this method's own parameter list and of the getSubtypeList call above.
          result = dbAdapter.getAllBasicYellowPagesPlaces(cityId, typeId);
        } catch (Exception e) {
          result = null;
          e.printStackTrace();
        } finally {
          dbAdapter.close();
        }

        return result;
      }
    };

    // As in the other methods, the listeners are set before execute.
    getPlaces.setOnStartListener(onStartListener);
    getPlaces.setOnEndListener(onEndListener);
    getPlaces.execute();
  }
}
