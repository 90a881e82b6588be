/*
 * Builds one row view per subtype for a list that ChooseAdapter lays out inside a parent
 * LinearLayout. The constructor hands the activity, container and items to the base class and
 * keeps the activity for style lookups. generateView inflates the shared choose_item layout,
 * styles its label from the configured table colour and font size, applies the given background,
 * and fills in the subtype's text and icon.
 */
package com.brivevo.ctplib.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.util.ResourcesUtils;

import java.util.ArrayList;

public class SubtypeAdapter extends ChooseAdapter {

    private Activity activity;

    public SubtypeAdapter(Activity activity, LinearLayout llParent, ArrayList listObjects) {
        super(activity, llParent, listObjects);
        this.activity = activity;
    }

    @Override
    protected View generateView(Object object, Drawable drawable) {
        // The cast requires every list item to be a YellowPagesSubtype; any other type throws
        // ClassCastException here.
        YellowPagesSubtype currSubtype = (YellowPagesSubtype) object;
        // Create the view
        View viewItem = inflater.inflate(R.layout.choose_item, null);
        // Find views
        LinearLayout ll = (LinearLayout) viewItem.findViewById(R.id.ll_choose_item_root);
        // Set data based on user interface style
        TextView tv = (TextView) viewItem.findViewById(R.id.tv_choose_item_name);
        tv.setTextColor(ResourcesUtils.getTextColor(activity, "tableTextColor"));
        tv.setTextSize(ResourcesUtils.getFontSize(activity, "tableTextFontSize"));

        ImageView iv = (ImageView) viewItem.findViewById(R.id.iv_choose_item_image);

        // Set shared data in ui
        ll.setBackgroundDrawable(drawable);
        // Set subtype specific data
        if (currSubtype != null) {
            // Bulletproof strings to avoid nils
            String strObject = object.toString();
            if (strObject == null) {
                // Log an alert for further investigation
                Log.e(ChooseAdapter.class.toString(), "Subtype for category is null " + object);
                strObject = "";
            }
            // Labels longer than 28 characters are cut to 25 plus an ellipsis, so the result is
            // never over 28; a 30-character name becomes its first 25 characters followed by
            // "...".
            if (strObject.length() > 28) {
                strObject = strObject.substring(0, 25) + "...";
            }
            tv.setText(strObject);

            // The icon view is only made visible when the subtype has a bitmap; otherwise it keeps
            // whatever visibility the layout gives it.
            if (currSubtype.getIcon() != null) {
                iv.setVisibility(View.VISIBLE);
                iv.setImageBitmap(currSubtype.getIcon());
            }
        }
        return viewItem;
    }

}
