package com.brivevo.ctplib.model;

import com.brivevo.ctplib.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * This class has an utility meaning to navigate between visits and dates of a given trip.
 */
public class DateVisitGenerator {
	/**
	 * Both indices start at -1, before the first element. getNextDate must run before
	 * getNextVisit, because currVisitList stays null until a date is selected.
	 */
	private int currDateIndex;
	private int currVisitIndex;
	private int datesCounter;
	private int currVisitsCounter;

	private Trip currTrip;

	private ArrayList<Date> dateList;
	private HashMap<Integer, ArrayList<TripVisit>> visitMap;
	private ArrayList<TripVisit> currVisitList;

	private ArrayList<Long> activeTypeIdList;
	private ArrayList<Long> activeSubtypeIdList;
	
	/**
	 * Constructor
	 * 
	 * @param currTrip
	 *            The current trip displayed
	 */
	public DateVisitGenerator(Trip currTrip) {
		// With a null trip no field is set, and the other methods then throw NullPointerException.
		if (currTrip != null) {
			this.currTrip = currTrip;
			initVariables();
		}
	}

	/**
	 * Initialize the needed fields
	 */
	private void initVariables() {
		currVisitsCounter = 0;
		currDateIndex = -1;
		currVisitIndex = -1;

		activeTypeIdList = new ArrayList<Long>();
		activeSubtypeIdList = new ArrayList<Long>();
		dateList = new ArrayList<Date>();
		visitMap = new HashMap<Integer, ArrayList<TripVisit>>();

		ArrayList<TripDay> dayList = currTrip.getDayList();
		datesCounter = dayList.size();
		for (int i = 0; i < datesCounter; i++) {
			TripDay currDay = dayList.get(i);
			ArrayList<TripVisit> currVisitList = currDay.getVisitList();
			Date currDate = Utils.convertStrToDate(currDay.getDate(), "yyyy-MM-dd HH:mm:ss");
			
			dateList.add(currDate);
			// Keys are day positions 0 to n-1 and match the indices of dateList.
			visitMap.put(i, currVisitList);
		}
	}

	/**
	 * Returns true if there is a next visit after the current one
	 * 
	 * @return true / false
	 */
	public boolean hasNextVisit() {
		// Starting at -1 with 3 visits, this stays true until index 2 is reached.
		return currVisitIndex < currVisitsCounter - 1;
	}

	/**
	 * Returns true if there is a previous visit before the current one
	 * 
	 * @return true / false
	 */
	public boolean hasPreviousVisit() {
		return currVisitIndex > 0;
	}

	/**
	 * Returns the previous visit if any
	 * 
	 * @return Instance of TripVisit
	 */
	public TripVisit getPreviousVisit() {
		TripVisit previousVisit = null;

		if (currVisitIndex > 0) {
			currVisitIndex--;
			previousVisit = currVisitList.get(currVisitIndex);
		}

		return previousVisit;
	}

	/**
	 * Returns the next visit if any
	 * 
	 * @return Instance of TripVisit
	 */
	public TripVisit getNextVisit() {
		TripVisit nextVisit = null;
		
		if (currVisitIndex < currVisitsCounter - 1) {
			currVisitIndex++;
			nextVisit = currVisitList.get(currVisitIndex);
		}

		return nextVisit;
	}

	/**
	 * Get the global position of the currently displayed visit
	 * 
	 * @return An integer representing the position
	 */
	public int getCurrVisitGlobalIndex() {
		int previousElemCounter = 0;
		for (int i = 0; i < currDateIndex; i++)
			previousElemCounter += filter(visitMap.get(i)).size();

		// Example: if dates 0 and 1 hold 2 and 3 filtered visits, visit index 1 on date 2 gives 1
		// + 5 + 1 = 7, a 1-based position.
		return currVisitIndex + previousElemCounter + 1;
	}

	/**
	 * Returns true if there is a next date after the current one
	 * 
	 * @return true / false
	 */
	public boolean hasNextDate() {
		return currDateIndex < datesCounter - 1;
	}

	/**
	 * Returns true if there is a previous date before the current one
	 * 
	 * @return true / false
	 */
	public boolean hasPreviousDate() {
		return currDateIndex > 0;
	}

	/**
	 * Returns the previous date, if any
	 * 
	 * @return An instance of Date
	 */
	public Date getPreviousDate() {
		Date prevDate = null;

		if (currDateIndex > 0) {
			currDateIndex--;
			currVisitIndex = -1;
			
			// The list is filtered when a date is entered, so it reflects the filter that was
			// active at that moment.
			currVisitList = filter(visitMap.get(currDateIndex));
			currVisitsCounter = currVisitList.size();
			prevDate = dateList.get(currDateIndex);
		}

		return prevDate;
	}

	/**
	 * Returns the next date, if any
	 * 
	 * @return An instance of Date
	 */
	public Date getNextDate() {
		Date nextDate = null;

		if (currDateIndex < datesCounter - 1) {
			currDateIndex++;
			currVisitIndex = -1;
			
			currVisitList = filter(visitMap.get(currDateIndex));
			currVisitsCounter = currVisitList.size();
			nextDate = dateList.get(currDateIndex);
		}

		return nextDate;
	}

	/*
	 * Filter a visit list by category
	 */
	private ArrayList<TripVisit> filter(ArrayList<TripVisit> visitList) {
		// Empty type and subtype lists mean no filtering. When filtering, a visit passes only if
		// both its type id and its subtype id are in the lists.
		if (!activeTypeIdList.isEmpty() || !activeSubtypeIdList.isEmpty()) {
			ArrayList<TripVisit> filtered = new ArrayList<TripVisit>();

			int visitsCounter = visitList.size();
			for (int i = 0; i < visitsCounter; i++) {
				TripVisit currVisit = visitList.get(i);

				YellowPagesPlace currPlace = currVisit.getPlace();
				if (activeTypeIdList.contains(currPlace.getTypeId()) && activeSubtypeIdList.contains(currPlace.getSubtypeId()))
					filtered.add(currVisit);
			}

			visitList = filtered;
		}

		return visitList;
	}

	/**
	 * The lists are stored by reference and positions are reset. A null list makes filter throw.
	 */
	public void setFilter(ArrayList<Long> typeIdList, ArrayList<Long> subtypeIdList) {
		activeTypeIdList = typeIdList;
		activeSubtypeIdList = subtypeIdList;

		refresh();
	}

	/**
	 * Get a list containing the filtered visits for all the dates
	 * 
	 * @return List of TripVisit
	 */
	public ArrayList<TripVisit> getAllVisits() {
		ArrayList<TripVisit> visitList = new ArrayList<TripVisit>();
		int datesCounter = dateList.size();

		for (int i = 0; i < datesCounter; i++)
			visitList.addAll(filter(visitMap.get(i)));

		return visitList;
	}

	/**
	 * Reset the current date and visit positions to before the first element
	 */
	public void refresh() {
		// currVisitList keeps its old contents, but a counter of 0 blocks visit navigation until
		// the next getNextDate.
		currVisitsCounter = 0;
		currDateIndex = -1;
		currVisitIndex = -1;
	}
}
