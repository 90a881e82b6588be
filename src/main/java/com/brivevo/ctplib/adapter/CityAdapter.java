/*
 * Fills a list with one row per City, reusing rows through a view holder and styling them from
 * theme resources. Each row's background depends on its position: top for the first row, bottom
 * for the last, and middle otherwise, including when the list has a single item. Tapping a row
 * stores that city as current and switches the hosting MainScreen to the yellow pages tab.
 */
package com.brivevo.ctplib.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brivevo.ctplib.MainScreen;
import com.brivevo.ctplib.R;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.TabEnum;
import com.brivevo.ctplib.model.City;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

/**
 * An ArrayAdapter for City objects.
 */
public class CityAdapter extends ArrayAdapter<City> {

	/** The parent activity. */
	Activity context;
	
	/** The color used for text. */
	Integer textColor;

	/**
	 * Loaded lazily on the first getView call, then reused for every middle row.
	 */
	Drawable middleDrawable;
	
	/**
	 * Constructs new CityAdapter with specified context.
	 * @param context the specified context.
	 */
	public CityAdapter(Context context) {
		super(context, 0);
		// The context must be an Activity, and the click handler further requires its parent to be
		// a MainScreen.
		this.context = (Activity) context;
		this.textColor = ResourcesUtils.getTextColor(context, "tableTextColor");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CityViewHolder viewHolder;
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.choose_item, parent, false);
			viewHolder = new CityViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_choose_item_name);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (CityViewHolder) convertView.getTag();
		}
		if (middleDrawable == null) {
			middleDrawable = ResourcesUtils.getResourceDrawable(context, "choose_list_middle");
		}
		final City city = getItem(position);
		viewHolder.name.setText(city.getName());
		viewHolder.name.setTextColor(textColor);
		viewHolder.name.setTextSize(ResourcesUtils.getFontSize(context, "tableTextFontSize"));
		float height = ResourcesUtils.getDimSize(context, "tableCellHeight");
		ViewGroup.LayoutParams params = convertView.getLayoutParams();
		// -1 means the height is not specified
		if (height != -1.0F) {
			// The resource height is scaled by the density multiplier; for example, 44 at a
			// multiplier of 1.5 gives 66 pixels.
			params.height = (int)(height * Utils.getDensityMultiplyer(context));
		}
		// The width is the screen width minus a scaled margin of 20; for example, 480 − 20 × 1.5 =
		// 450.
		params.width = Utils.getScreenWidth(getContext()) - (int) (20 * Utils.getDensityMultiplyer(getContext()));
		convertView.setLayoutParams(params);
		
		if (position == 0) {
			convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "choose_list_top"));
		} else if (position == this.getCount() - 1) {
			convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "choose_list_bottom"));
		} else {
			convertView.setBackgroundDrawable(middleDrawable);
		}
		// With one item, position 0 is both first and last and the top branch wins, so this
		// overrides it with the middle background.
		if (this.getCount() == 1) {
			convertView.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(context, "choose_list_middle"));
		}
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The city is stored before the tab switch, so the yellow pages tab opens with the
				// new city already set.
				Datasource.setCurrentCityId(context, city.getId());
				MainScreen mainActivity = (MainScreen) context.getParent();
				mainActivity.setCurrentTab(TabEnum.YELLOW_PAGES);
			}
		});

		return convertView;
	}
	
	private static class CityViewHolder {
		TextView name;
	}
}
