/*
 * Supplies rows for a standard ListView of trip visits, each showing the place name and the
 * arrival time as hours and minutes. getView reuses recycled rows through a holder kept in the
 * view tag, applies configured colours, font sizes and row height, chooses a top, middle or bottom
 * background by position, and attaches a click that opens the POI detail screen for the visit's
 * place. That click loads the type list and subtype map for currCityId from CachedData, so
 * setCurrCityId should be called before rows are tapped. The context must be an Activity hosted by
 * a ScreenGroup.
 */
package com.brivevo.ctplib.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.model.TripVisit;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.singleton.CachedData;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class TripAdapter extends ArrayAdapter<TripVisit> {

    Activity context;
    Integer textColor;
    Drawable middleDrawable;
    /**
     * City whose cached types and subtypes are sent along with a tapped visit; it stays 0 until
     * setCurrCityId is called.
     */
    long currCityId;

    public TripAdapter(Context context) {
        super(context, 0);
        this.context = (Activity) context;
        this.textColor = ResourcesUtils.getTextColor(context, "text_trip_visit_item");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.trip_visit_item, parent, false);

            viewHolder = new SubViewHolder();
            viewHolder.name = ((TextView) convertView.findViewById(R.id.tv_tvi_place));
            viewHolder.date = ((TextView) convertView.findViewById(R.id.tv_tvi_hours));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SubViewHolder) convertView.getTag();
        }
        final TripVisit visit = getItem(position);
        viewHolder.name.setText(visit.getPlace().getName());
        viewHolder.name.setTextColor(textColor);
        viewHolder.name.setTextSize(ResourcesUtils.getFontSize(context, "tableTextFontSize"));
        // Split the arrival time into hours and minutes
        int startHour = visit.getArrivalTime() / 60;
        // Integer division and remainder by 60 split the value: 545 gives hour 9 and minute 5, and
        // the hour is not wrapped, so 1500 gives 25.
        int startMinute = (visit.getArrivalTime() % 60);

        float height = ResourcesUtils.getDimSize(context, "tableCellHeight");
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        // If cell height is specified in the configuration file we set it the view
        if (height != -1) {
            params.height = (int) (height * Utils.getDensityMultiplyer(context));
        }
        params.width = Utils.getScreenWidth(getContext())
                - (int) (20 * Utils.getDensityMultiplyer(getContext()));

        convertView.setLayoutParams(params);
        // The time reads hour, colon, minute, then "h"; the padding of each part depends on
        // Utils.convertNumToStr.
        String strTime = Utils.convertNumToStr(startHour) + ":" + Utils.convertNumToStr(startMinute) + "h";
        viewHolder.date.setText(strTime);
        viewHolder.date.setTextColor(textColor);
        viewHolder.date.setTextSize(ResourcesUtils.getFontSize(context, "tableTextFontSize"));

        if (middleDrawable == null)
            middleDrawable = ResourcesUtils.getResourceDrawable(context, "bg_trip_visit_middle");
        //SET BACKGROUND
        if (position == 0) {
            convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "bg_trip_visit_top"));
        } else if (position == getCount() - 1) {
            convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "bg_trip_visit_bottom"));
        } else {
            // Middle rows fetch the drawable fresh here, while the cached middleDrawable is only
            // used for the single-row case below.
            convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "bg_trip_visit_middle"));
        }
        // A single row first gets the top background at position 0; this overrides it with the
        // middle background.
        if (getCount() == 1) {
            convertView.setBackgroundDrawable(middleDrawable);
        }

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CachedData.getInstance();
                // The type list and subtype map are looked up at tap time for the current city and
                // passed to the POI screen together with the place, under the keys types,
                // subtypes_hashmap and poi.
                ArrayList<YellowPagesType> typeList = CachedData.getTypeListByCityId(context, currCityId);
                HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap = CachedData.getSubtypeMapByCityId(context, currCityId);

                Bundle extras = new Bundle();
                extras.putParcelableArrayList("types", typeList);
                extras.putSerializable("subtypes_hashmap", subtypeMap);
                extras.putParcelable("poi", visit.getPlace());

                // The hosting activity's parent must be a ScreenGroup, or the tap throws
                // ClassCastException.
                ScreenGroup parentActivity = (ScreenGroup) context.getParent();
                parentActivity.addScreen(ActionScreen.POI_SCREEN, extras);
            }
        });
        return convertView;
    }

    /**
     * Stores a visit row's UI subviews.
     */
    private static class SubViewHolder {
        TextView name;
        TextView date;

    }

    /**
     * @return the currCityId
     */
    public long getCurrCityId() {
        return currCityId;
    }

    /**
     * @param currCityId the currCityId to set
     */
    public void setCurrCityId(long currCityId) {
        this.currCityId = currCityId;
    }

}
