/*
 * Collects the settings for a new trip in one city and sends them to the API. On start it fills
 * fixed day and hour spinners, then loads activity subtypes from the local database and adds one
 * seekbar row per subtype. Only after that does it load the places that fill the starting-location
 * spinner, with a non-cancelable dialog shown across both loads. Pressing Go turns the date
 * picker, spinners and seekbars into a request. A non-null trip has its POIs and then itself saved
 * locally, and is then handed to the hosting SettingsScreen before the screen closes.
 */
package com.brivevo.ctplib.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.SettingsScreen;
import com.brivevo.ctplib.adapter.SimpleTextAdapter;
import com.brivevo.ctplib.api.APITaskOperations;
import com.brivevo.ctplib.api.task.AbstractApiTask;
import com.brivevo.ctplib.db.DBTaskOperations;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.interfaces.OnEndListener;
import com.brivevo.ctplib.interfaces.OnStartListener;
import com.brivevo.ctplib.model.BasicYellowPagesPlace;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.model.TypeWeight;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;
import com.brivevo.ctplib.util.Utils;
import com.brivevo.ctplib.view.NonCancelableProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class CreateTripFragment extends Fragment {

    public static final String BASIC_TAG = CreateTripFragment.class.getName();

    /**
     * Type id used by both database queries, so the seekbar rows and the starting places come from
     * the same type.
     */
    private static final long ACTIVITIES_TYPE_ID = 2;
    private static final String BUNDLE_CITY_ID = "city_id";
    /**
     * Upper bound for the days spinner, which offers 1 through MAX_DAYS.
     */
    private static final int MAX_DAYS = 7;

    private long mCurrCityId;

    private DatePicker dpArrival;
    private Spinner spDays;
    private Spinner spStartingLocation;
    private Spinner spStartHour;
    private Spinner spEndHour;
    private Button btnGo;
    private LinearLayout llSeekbars;

    private SimpleTextAdapter mDaysAdapter;
    private SimpleTextAdapter mLocationAdapter;
    private SimpleTextAdapter mStartHourAdapter;
    private SimpleTextAdapter mEndHourAdapter;

    private LayoutInflater mInflater;

    /**
     * Parallel to mSeekbarViewHolderList: index i of each list describes the same subtype, and
     * runCreateTripTask pairs the two by index.
     */
    private ArrayList<YellowPagesSubtype> mSubtypeList;
    private ArrayList<SeekbarViewHolder> mSeekbarViewHolderList;
    /**
     * Positions match those of the starting-location spinner, so the selected position indexes
     * straight into this list.
     */
    private ArrayList<BasicYellowPagesPlace> mPlacesList;

    /**
     * Shown while subtypes and places load, and dismissed only once the places have arrived.
     */
    private NonCancelableProgressDialog ncpd;
    /**
     * Cancelable dialog shown during the API call; canceling it also cancels mCreateTripTask.
     */
    private ProgressDialog pd;

    /**
     * Held so that onDestroy or the dialog's cancel handler can stop the request; it is null when
     * no request is pending.
     */
    private AbstractApiTask<Trip> mCreateTripTask;

    /**
     * Use this factory so the city id argument is present; initArguments reads it with getLong,
     * which returns 0 when the key is missing.
     */
    public static CreateTripFragment getInstance(long currCityId) {
        Bundle arguments = new Bundle();
        arguments.putLong(BUNDLE_CITY_ID, currCityId);
        CreateTripFragment fragment = new CreateTripFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.create_trip_fragment, container, false);
        dpArrival = (DatePicker) result.findViewById(R.id.dp_create_trip_frag_arrival);
        spDays = (Spinner) result.findViewById(R.id.sp_create_trip_frag_days);
        spStartingLocation = (Spinner) result.findViewById(R.id.sp_create_trip_frag_starting_location);
        spStartHour = (Spinner) result.findViewById(R.id.sp_create_trip_frag_start_hour);
        spEndHour = (Spinner) result.findViewById(R.id.sp_create_trip_frag_end_hour);
        btnGo = (Button) result.findViewById(R.id.btn_create_trip_frag_go);
        llSeekbars = (LinearLayout) result.findViewById(R.id.ll_create_trip_frag_seekbars);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters. initArguments must run before the database calls that use
        // mCurrCityId. initVariables must run before the callback that inflates rows with
        // mInflater. initExtraUI must run before onStart shows ncpd.
        initArguments();
        initVariables();
        initExtraUI();
        initListeners();
        setDaysAdapter(getDaysAsStringArr());
        setStartHourAdapter(getHoursAsStringArr());
        setEndHourAdapter(getHoursAsStringArr());
        // The places query starts only inside this callback. The two loads therefore run one after
        // the other, and ncpd covers both.
        DBTaskOperations.runGetSubtypeListTask(getActivity(), ACTIVITIES_TYPE_ID, mCurrCityId, new OnStartListener() {
            @Override
            public void onStart() {
                ncpd.show();
            }
        }, new OnEndListener<ArrayList<YellowPagesSubtype>>() {
            @Override
            public void onEndListener(ArrayList<YellowPagesSubtype> subtypeList) {
                mSubtypeList = subtypeList;
                // The rows are appended to llSeekbars in the same order as mSubtypeList, which
                // keeps holder index i matched to subtype i.
                mSeekbarViewHolderList = new ArrayList<SeekbarViewHolder>();
                int subtypeCount = mSubtypeList.size();
                for (int i = 0; i < subtypeCount; i++) {
                    YellowPagesSubtype subtype = mSubtypeList.get(i);
                    // Inflated without a parent; the view is attached by the addView call below.
                    View view = mInflater.inflate(R.layout.create_trip_fragment_seekbar_item, null);
                    SeekbarViewHolder holder = new SeekbarViewHolder();
                    holder.tvTitle = (TextView) view.findViewById(R.id.tv_create_trip_frag_seekbar_item);
                    holder.seekBar = (SeekBar) view.findViewById(R.id.seekbar_create_trip_frag_seekbar_item);
                    holder.tvTitle.setText(subtype.getName());
                    mSeekbarViewHolderList.add(holder);
                    llSeekbars.addView(view);
                }
                DBTaskOperations.runGetAllBasicYellowPagesPlaces(getActivity(), ACTIVITIES_TYPE_ID, mCurrCityId, null,
                        new OnEndListener<ArrayList<BasicYellowPagesPlace>>() {
                            @Override
                            public void onEndListener(ArrayList<BasicYellowPagesPlace> placeList) {
                                mPlacesList = placeList;
                                setLocationAdapter(mPlacesList);
                                // This is the only place ncpd is dismissed.
                                ncpd.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Holds the title and seekbar of one subtype row; runCreateTripTask reads seekBar's progress
     * as that subtype's weight.
     */
    private class SeekbarViewHolder {
        TextView tvTitle;
        SeekBar seekBar;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending request when the fragment is destroyed, then clears the reference.
        if (mCreateTripTask != null) {
            mCreateTripTask.cancelTask();
            mCreateTripTask = null;
        }
    }

    private void initArguments() {
        mCurrCityId = getArguments().getLong(BUNDLE_CITY_ID);
    }

    private void initVariables() {
        mInflater = LayoutInflater.from(getActivity());
    }

    private void initExtraUI() {
        ncpd = new NonCancelableProgressDialog(getActivity());
    }

    private void initListeners() {
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runCreateTripTask();
            }
        });
    }

    private void setDaysAdapter(String[] daysStrArr) {
        mDaysAdapter = new SimpleTextAdapter(getActivity(), getDaysAsStringArr());
        spDays.setAdapter(mDaysAdapter);
        // Index 1 is the entry "2", so two days is the default whenever there are at least two
        // options.
        if (daysStrArr.length > 1) {
            spDays.setSelection(1);
        }
    }

    private void setLocationAdapter(List<BasicYellowPagesPlace> placeList) {
        // The default is the first place; the loop moves it to the last place whose id equals the
        // current city id.
        int defPosition = 0;
        long selCityId = Datasource.getCurrentCityId(getActivity());
        String[] placeStringArr = new String[placeList.size()];
        int placeCount = placeList.size();
        for (int i = 0; i < placeCount; i++) {
            BasicYellowPagesPlace place = placeList.get(i);
            placeStringArr[i] = place.getName();
            if (selCityId == place.getId()) {
                defPosition = i;
            }
        }
        mLocationAdapter = new SimpleTextAdapter(getActivity(), placeStringArr);
        spStartingLocation.setAdapter(mLocationAdapter);
        // Position 0 is already the spinner's initial selection, so setSelection is needed only
        // for a later match.
        if (defPosition > 0) {
            spStartingLocation.setSelection(defPosition);
        }
    }

    private void setStartHourAdapter(String[] hoursStrArr) {
        mStartHourAdapter = new SimpleTextAdapter(getActivity(), hoursStrArr);
        spStartHour.setAdapter(mStartHourAdapter);
        // Index 10 of the hour strings is "10:00", the default start hour.
        spStartHour.setSelection(10);
    }

    private void setEndHourAdapter(String[] hoursStrArr) {
        mEndHourAdapter = new SimpleTextAdapter(getActivity(), hoursStrArr);
        spEndHour.setAdapter(mEndHourAdapter);
        // Index 18 is "18:00", the default end hour.
        spEndHour.setSelection(18);
    }

    private static String[] getDaysAsStringArr() {
        // With MAX_DAYS at 7 this yields "1" to "7"; position i stands for i + 1 days.
        String[] result = new String[MAX_DAYS];
        for (int i = 0; i < MAX_DAYS; i++) {
            result[i] = String.valueOf(i + 1);
        }
        return result;
    }

    private static String[] getHoursAsStringArr() {
        // Builds one entry per hour, "00:00" through "23:00", so each position equals its hour.
        String[] result = new String[24];
        for (int i = 0; i < 24; i++) {
            result[i] = new StringBuilder(addZeroToNumber(i)).append(":00").toString();
        }
        return result;
    }

    private static String addZeroToNumber(int number) {
        // Pads 0 to 9 to two digits, so 7 becomes "07". Values of 10 and above, and negative
        // values, are returned unchanged.
        return (number >= 0 && number < 10) ? "0" + number : String.valueOf(number);
    }

    private void runCreateTripTask() {

        final String TAG = PathUtil.buildPath(BASIC_TAG, "runCreateTripTask");

        // DatePicker months are zero-based
        final String arrivalDate = String.format("%s-%s-%s",
                addZeroToNumber(dpArrival.getMonth() + 1),
                addZeroToNumber(dpArrival.getDayOfMonth()),
                String.valueOf(dpArrival.getYear()));
        List<TypeWeight> typeWeightList = new ArrayList<TypeWeight>();
        int subtypeCount = mSubtypeList.size();
        // Builds one weight per subtype from its seekbar's progress, pairing the two lists by
        // index. Both lists were filled in the same loop, so their sizes match.
        for (int i = 0; i < subtypeCount; i++) {
            YellowPagesSubtype subtype = mSubtypeList.get(i);
            SeekbarViewHolder sbViewHolder = mSeekbarViewHolderList.get(i);
            typeWeightList.add(new TypeWeight(subtype.getId(), sbViewHolder.seekBar.getProgress()));
        }

        // A city without starting places (its guide data not downloaded) leaves the spinner at -1.
        if (spStartingLocation.getSelectedItemPosition() < 0) {
            Utils.showLongNotification(getActivity(), getString(R.string.error_create_trip_failed));
            return;
        }
        // The place id comes from mPlacesList at the spinner position. Hour strings such as
        // "10:00" are sent as shown, and the days string is parsed back to an int. arrivalDate is
        // month-day-year, so month index 2 and day 5 give "03-05-" followed by the year.
        mCreateTripTask = APITaskOperations.runCreateTripTask(
                getActivity(),
                mCurrCityId,
                mPlacesList.get(spStartingLocation.getSelectedItemPosition()).getId(),
                (String) spStartHour.getSelectedItem(),
                (String) spEndHour.getSelectedItem(),
                arrivalDate,
                Integer.valueOf((String) spDays.getSelectedItem()),
                typeWeightList,
                new OnStartListener() {
                    @Override
                    public void onStart() {
                        // The dialog is cancelable: backing out of it cancels the request and
                        // clears mCreateTripTask.
                        pd = ProgressDialog.show(getActivity(), null, getString(R.string.progress_create_trip), true, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mCreateTripTask.cancelTask();
                                mCreateTripTask = null;
                            }
                        });
                    }
                },
                new OnEndListener<Trip>() {
                    @Override
                    public void onEndListener(final Trip trip) {
                        // Dismissed before the result is checked, so the dialog closes on both
                        // failure and success.
                        pd.dismiss();
                        // A null trip is reported as a failure, and nothing is saved.
                        if (trip == null) {
                            LogUtil.log(Log.INFO, TAG, "trip is null");
                            Utils.showLongNotification(getActivity(), getString(R.string.error_create_trip_failed));
                        } else {
                            LogUtil.log(Log.INFO, TAG, "trip is not null");
                            Utils.showNotification(getActivity(), getString(R.string.msg_create_trip_successfully));
                            // Only on success: the trip's POIs are saved first, then the trip
                            // itself, and only after both saves is the trip handed to the host and
                            // the screen closed, if the user is still on it.
                            final SettingsScreen screen = getSettingsScreen();
                            // Passes null as the start listener, so no progress dialog is shown
                            // during these saves.
                            DBTaskOperations.runSaveTripPOIIfNotExist(screen, trip.getDayList(), null, new OnEndListener<Void>() {
                                @Override
                                public void onEndListener(Void obj) {
                                    ArrayList<Trip> tripList = new ArrayList<Trip>();
                                    tripList.add(trip);
                                    DBTaskOperations.runSaveTripsTask(screen, tripList, null, new OnEndListener<Void>() {
                                        @Override
                                        public void onEndListener(Void obj) {
                                            // The saves complete asynchronously, so the fragment
                                            // may already be detached; isAdded keeps it from
                                            // touching the activity in that case.
                                            if (isAdded()) {
                                                screen.setCreatedTrip(trip);
                                                screen.onBackPressed();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Requires the hosting activity to be a SettingsScreen; any other host makes this cast throw
     * ClassCastException.
     */
    private SettingsScreen getSettingsScreen() {
        return ((SettingsScreen) getActivity());
    }
}
