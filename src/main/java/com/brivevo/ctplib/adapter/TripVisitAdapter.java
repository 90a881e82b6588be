/*
 * Builds trip visit rows directly into a LinearLayout instead of backing a ListView. The
 * constructor loads the three backgrounds once; generateViews then walks the visit list, picks a
 * background per position and appends a row made by generateView. Each row shows the shortened
 * place name and arrival time and forwards touches and clicks to the registered
 * OnItemClickListener. The listener is read when an event occurs, so it may be set before or after
 * generateViews.
 */
package com.brivevo.ctplib.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.model.TripVisit;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

import java.util.ArrayList;

public class TripVisitAdapter {

    private LinearLayout llParent;
    private Activity activity;
    private Resources resources;
    private ArrayList<TripVisit> visitList;

    /**
     * Loaded once in the constructor and shared as the background of every row at the matching
     * position.
     */
    private Drawable firstDrawable;
    private Drawable middleDrawable;
    private Drawable lastDrawable;

    private OnItemClickListener listener;
    private LayoutInflater inflater;

    public TripVisitAdapter(Activity activity, LinearLayout llParent, ArrayList<TripVisit> visitList) {
        super();
        this.activity = activity;
        this.llParent = llParent;
        this.visitList = visitList;
        this.resources = activity.getResources();
        this.firstDrawable = ResourcesUtils.getResourceDrawable(activity, "bg_trip_visit_top");
        this.middleDrawable = ResourcesUtils.getResourceDrawable(activity, "bg_trip_visit_middle");
        this.lastDrawable = ResourcesUtils.getResourceDrawable(activity, "bg_trip_visit_bottom");
    }

    public void generateViews() {
        // Nothing is drawn when either the list or the container is missing; existing children are
        // never removed, so each call appends another full set of rows.
        if (visitList == null || llParent == null) {
            return;
        }
        inflater = activity.getLayoutInflater();
        int objectLength = visitList.size();
        for (int i = 0; i < objectLength; i++) {
            // Every row starts with the middle background; with three visits the rows get top,
            // middle and bottom, and a single visit keeps middle.
            Drawable drawable = middleDrawable;
            if (objectLength > 1) { // If the length == 1, first and last drawables are not used
                if (i == 0) {
                    drawable = firstDrawable;
                } else if (i == (objectLength - 1)) {
                    drawable = lastDrawable;
                }
            }
            View view = generateView(visitList.get(i), drawable);
            llParent.addView(view);
        }
    }

    /**
     * Model specific method. Needs to be change for each model type
     */
    private View generateView(final TripVisit object, Drawable drawable) {
        // Create the view
        View viewItem = inflater.inflate(R.layout.trip_visit_item, null);
        // Find views
        LinearLayout flRoot = (LinearLayout) viewItem.findViewById(R.id.ll_tvi_root);
        TextView tvPlace = (TextView) viewItem.findViewById(R.id.tv_tvi_place);
        tvPlace.setTextColor(ResourcesUtils.getTextColor(activity, "text_trip_visit_item"));
        TextView tvHours = (TextView) viewItem.findViewById(R.id.tv_tvi_hours);
        tvHours.setTextColor(ResourcesUtils.getTextColor(activity, "text_trip_visit_item"));

        // Set data
        String strName = object.getPlace().getName();
        // Names over 21 characters become their first 18 plus an ellipsis, so a 25-character name
        // shows as 21 characters.
        if (strName.length() > 21) { // check for overflow
            strName = strName.substring(0, 18) + "...";
        }
        tvPlace.setText(strName);

        // Setup arrival time
        int startHour = object.getArrivalTime() / 60;
        int startMinute = (object.getArrivalTime() % 60);
        String strTime = Utils.convertNumToStr(startHour) + ":" + Utils.convertNumToStr(startMinute) + "h";
        tvHours.setText(strTime);

        flRoot.setBackgroundDrawable(drawable);
        // Attach listeners
        viewItem.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    // The listener's result is returned, so it can consume the touch; when it
                    // returns true the view's own touch handling, including the click below, does
                    // not run.
                    return listener.onTouch(event, object);
                }
                return false;
            }
        });
        viewItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(object);
                }
            }
        });
        return viewItem;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Model specific interface. Could be exported to another file
     */
    public interface OnItemClickListener {
        public void onItemClick(TripVisit currPoi);

        /**
         * Its return value becomes the row's touch result, so returning false leaves click
         * handling in place.
         */
        public boolean onTouch(MotionEvent event, TripVisit currPoi);
    }

}
