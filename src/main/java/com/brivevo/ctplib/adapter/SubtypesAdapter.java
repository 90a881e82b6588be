/*
 * Supplies rows for a standard ListView of yellow-pages subtypes, reusing recycled rows through a
 * holder kept in the view tag. getView fills each row with the subtype's name and icon, picks a
 * top, middle or bottom background by position, sizes the row from configuration and screen width,
 * and wires a click that opens the POI list screen. The click reads currType, so setCurrType
 * should be called with the parent type before rows are tapped. The context must be an Activity
 * whose parent is a ScreenGroup, since both casts are unchecked.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

public class SubtypesAdapter extends ArrayAdapter<YellowPagesSubtype> {

    Activity context;
    Integer textColor;
    Drawable middleDrawable;
    YellowPagesType currType;

    public SubtypesAdapter(Context context) {
        super(context, 0);
        // The cast means the adapter can only be built from an Activity, which is needed later for
        // getParent() in the click handler.
        this.context = (Activity) context;
        this.textColor = ResourcesUtils.getTextColor(context, "tableTextColor");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubViewHolder viewHolder;
        // A new row is inflated only when there is nothing to recycle; the holder stored as the
        // tag lets recycled rows skip the findViewById lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.choose_item, parent, false);

            viewHolder = new SubViewHolder();
            viewHolder.name = ((TextView) convertView.findViewById(R.id.tv_choose_item_name));
            viewHolder.iv = ((ImageView) convertView.findViewById(R.id.iv_choose_item_image));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SubViewHolder) convertView.getTag();
        }

        final YellowPagesSubtype sub = getItem(position);
        viewHolder.name.setText(sub.getName());
        viewHolder.name.setTextColor(textColor);
        viewHolder.name.setTextSize(ResourcesUtils.getFontSize(context, "tableTextFontSize"));

        viewHolder.iv.setVisibility(View.VISIBLE);
        viewHolder.iv.setImageBitmap((sub.getIcon()));

        // The middle background is loaded once and cached, while the top and bottom backgrounds
        // are looked up on each call.
        if (middleDrawable == null) {
            middleDrawable = ResourcesUtils.getResourceDrawable(context, "choose_list_middle");
        }
        if (position == 0) {
            convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "choose_list_top"));
        } else if (position == getCount() - 1) {
            convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "choose_list_bottom"));
        } else {
            convertView.setBackgroundDrawable(middleDrawable);
        }

        // With a single row, position 0 first got the top background above; this replaces it with
        // the middle one.
        if (getCount() == 1) {
            convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "choose_list_middle"));
        }

        float height = ResourcesUtils.getDimSize(context, "tableCellHeight");
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        // If cell height is specified in the configuration file we set it the view
        if (height != -1) {
            params.height = (int) (height * Utils.getDensityMultiplyer(context));
        }
        // Width is the screen width less 20 density-scaled units: a 720-pixel screen with a
        // multiplier of 2 gives 680.
        params.width = Utils.getScreenWidth(getContext())
                - (int) (20 * Utils.getDensityMultiplyer(getContext()));
        convertView.setLayoutParams(params);

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                // currType is read when the row is tapped, not when it was bound, so it is null if
                // setCurrType was never called.
                extras.putParcelable("type", currType);
                extras.putParcelable("subtype", sub);
                ScreenGroup parentActivity = (ScreenGroup) context.getParent();
                parentActivity.addScreen(ActionScreen.POIS_SCREEN, extras);
            }
        });

        return convertView;

    }


    /**
     * Stores a subtype row's UI subviews.
     */
    private static class SubViewHolder {
        TextView name;
        ImageView iv;
    }

    /**
     * @param currType the currType to set
     */
    public void setCurrType(YellowPagesType currType) {
        this.currType = currType;
    }


}
