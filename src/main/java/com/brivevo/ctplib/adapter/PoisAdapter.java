/*
 * Lists places by name only, reusing rows through a view holder. Row backgrounds follow position,
 * with a top, bottom and middle look, and a single row uses the middle one. Row height and width
 * come from configured dimensions scaled by density. Tapping a row passes just the tapped place to
 * the parent ScreenGroup, which opens the POI screen.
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
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

public class PoisAdapter extends ArrayAdapter<YellowPagesPlace> {	
	Integer textColor;
	
	Activity context;
	
	/**
	 * This is loaded on the first getView call and then shared by every middle row.
	 */
	Drawable middleDrawable = null;
	
	public PoisAdapter(Context context) {
		super(context, 0);
		this.context = (Activity) context;
		this.textColor = ResourcesUtils.getTextColor(context, "tableTextColor");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PoiViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.choose_item, parent, false);
			viewHolder = new PoiViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_choose_item_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PoiViewHolder) convertView.getTag();
		}
		
		if (middleDrawable==null){
			middleDrawable = ResourcesUtils.getResourceDrawable(context, "choose_list_middle");
		}
		
		final YellowPagesPlace place = getItem(position); 
		viewHolder.name.setText(place.getName());
		viewHolder.name.setTextColor(textColor);
		viewHolder.name.setTextSize(ResourcesUtils.getFontSize(context, "tableTextFontSize"));
		
		// Example with 4 items: position 0 gets the top background, position 3 the bottom one, and
		// positions 1 and 2 the shared middle one.
		if (position == 0){
			convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "choose_list_top"));
		} else if (position == getCount()-1){
			convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "choose_list_bottom"));
		} else {
			convertView.setBackgroundDrawable(middleDrawable);
		}

		float cellHeight = ResourcesUtils.getDimSize(context, "tableCellHeight");
		ViewGroup.LayoutParams params = convertView.getLayoutParams();
		// A value of -1 means no configured height, so the inflated layout's height is kept;
		// otherwise it is scaled by density.
		if (cellHeight!=-1F){
			params.height = (int) (cellHeight * Utils.getDensityMultiplyer(context));
		}
		params.width = (Utils.getScreenWidth(getContext()) - (int) (20 * Utils.getDensityMultiplyer(getContext())));
		convertView.setLayoutParams(params);
		
		// This runs after the position check, so a single item ends with the middle background,
		// not the top one.
		if (getCount() == 1){
			convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "choose_list_middle"));
		}
		
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Bundle extras = new Bundle();
				extras.putParcelable("poi", place);
				// The hosting activity's parent must be a ScreenGroup, or this cast fails on tap.
				ScreenGroup parentActivity = (ScreenGroup) context.getParent();
				parentActivity.addScreen(ActionScreen.POI_SCREEN, extras);
			}
		});
		
		return convertView;
	}
	
	private static class PoiViewHolder {
		TextView name;
	}
}
