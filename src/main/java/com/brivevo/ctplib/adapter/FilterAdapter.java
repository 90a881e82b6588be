/*
 * Shows yellow-pages types as the groups of an expandable list and each type's subtypes as that
 * group's children. Every row has a toggle that writes the inverse of its checked state into the
 * model object's filter flag. A group toggle also copies the new flag to all of that type's
 * subtypes, then calls notifyDataSetChanged so child rows are rebuilt from the model. The type and
 * subtype objects are the ones in the caller's list and map, so the caller sees these changes.
 * Group row clicks go to an optional listener set through setOnGroupClickListener.
 */
package com.brivevo.ctplib.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.util.ResourcesUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterAdapter extends SimpleExpandableListAdapter{
	/*
	 * Filters Adapter
	 */
	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<YellowPagesType> typeList;
	private HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap;
	
	public FilterAdapter(Context context, ArrayList<YellowPagesType> typeList, HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap) {
		// The base class gets no data or layouts; counts, items and row views all come from the
		// overrides below.
		super(context, null, 0, null, null, null, 0, null, null);
		
		this.typeList = typeList;
		this.subtypeMap = subtypeMap;
		// The context must be an Activity, since its layout inflater and the resources for colors
		// and drawables are taken from it.
		this.activity = (Activity) context;
		this.inflater = activity.getLayoutInflater();
	}
	
	public int getGroupCount() {
		return typeList.size();
	}

	public Object getGroup(int groupPosition) {
		return typeList.get(groupPosition);
	}

	public int getGroupType(int groupPosition) {
		return 0;
	}

	public int getGroupTypeCount() {
		return 1;
	}

	/**
	 * Every type id in typeList needs an entry in subtypeMap, because the map lookup is
	 * dereferenced at once. Example: a type with 3 subtypes reports 3 children, one with 1 reports
	 * 0 and so cannot expand, and an empty list reports 0.
	 */
	public int getChildrenCount(int groupPosition) {
		int result = subtypeMap.get(typeList.get(groupPosition).getId()).size(); 
		// a group with a single subtype is shown without children
		if(result == 1)
			result = 0;
		
		return result;
	}

	public Object getChild(int groupPosition, int childPosition) {
		// childPosition indexes the same list getChildrenCount measures, so it must lie within
		// that type's subtype list.
		return subtypeMap.get(typeList.get(groupPosition).getId()).get(childPosition);
	}

	public int getChildType(int groupPosition, int childPosition) {
		return 0;
	}

	public int getChildTypeCount() {
		return 1;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final YellowPagesSubtype currSubtype = (YellowPagesSubtype) getChild(groupPosition, childPosition);
		
		// A new row is inflated on every call and convertView is ignored, so each row gets its own
		// toggle listener bound to this subtype.
		View result = inflater.inflate(R.layout.filter_child_item, null);
		
		result.setBackgroundColor(ResourcesUtils.getBGColor(activity, "bg_filter_child"));
		
		((ImageView) result.findViewById(R.id.ivLinkFilterChild)).setImageDrawable(ResourcesUtils.getResourceDrawable(activity, "link_filter_child"));
		
		TextView tvName = ((TextView) result.findViewById(R.id.tv_filter_child_name));
		tvName.setTextColor(ResourcesUtils.getTextColor(activity, "text_filter_group"));
		
		ToggleButton tgl = ((ToggleButton) result.findViewById(R.id.tgl_filter_child));
		tgl.setBackgroundDrawable(ResourcesUtils.getCheckedUncheckedDrawable(activity, "bg_tgl_filter"));
		
		tvName.setText(currSubtype.getName());
		// The checked state is set before the listener is attached, so loading the current value
		// does not write back into the model.
		tgl.setChecked(!currSubtype.isFilter());
		
		tgl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means not filtered: turning the toggle off sets filter to true for this
				// subtype only.
				currSubtype.setFilter(!isChecked);
			}
		});
		
		return result;
	}
	
	/**
	 * Stays null until setOnGroupClickListener is called; group clicks are ignored until then.
	 */
	private OnGroupClickListener currOnGroupListener;
	
	public interface OnGroupClickListener {
		public void onGroupClick(int groupPosition, YellowPagesType currType);
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final YellowPagesType currType = (YellowPagesType) getGroup(groupPosition);
		
		View result = inflater.inflate(R.layout.filter_group_item, null);
		LinearLayout llRoot = ((LinearLayout) result.findViewById(R.id.ll_filter_group_root));
		
		TextView tvName = ((TextView) result.findViewById(R.id.tv_filter_group_name));
		tvName.setTextColor(ResourcesUtils.getTextColor(activity, "text_filter_group"));
		
		ToggleButton tgl = ((ToggleButton) result.findViewById(R.id.tgl_filter_group));
		tgl.setBackgroundDrawable(ResourcesUtils.getCheckedUncheckedDrawable(activity, "bg_tgl_filter"));

		// The corner radii use the top-left, top-right, bottom-right, bottom-left x/y pairs. With
		// one group no radii are set, so all corners stay square. With 3 groups, group 0 gets
		// rounded top corners, group 1 stays square and group 2 gets rounded bottom corners.
		int groupsLength = getGroupCount();		
		
		PaintDrawable drawable = new PaintDrawable(ResourcesUtils.getBGColor(activity, "bg_filter_group"));
		
		if(groupsLength > 1)
		{
			if(groupPosition == 0)
			{
				drawable.setCornerRadii(new float[] { 
						activity.getResources().getDimension(R.dimen.radius), 
						activity.getResources().getDimension(R.dimen.radius), 
						activity.getResources().getDimension(R.dimen.radius), 
						activity.getResources().getDimension(R.dimen.radius),
						0, 0, 0, 0
				});
			}
			else
			{
				if(groupPosition == groupsLength-1)
				{
					drawable.setCornerRadii(new float[] { 
							0, 0, 0, 0,
							activity.getResources().getDimension(R.dimen.radius), 
							activity.getResources().getDimension(R.dimen.radius), 
							activity.getResources().getDimension(R.dimen.radius), 
							activity.getResources().getDimension(R.dimen.radius)
					});
				}
			}
		}
		
		llRoot.setBackgroundDrawable(drawable);
		// The click is taken on the root layout and forwarded with the position and type captured
		// when this row was built.
		llRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(currOnGroupListener != null)
					currOnGroupListener.onGroupClick(groupPosition, currType);
			}
		});
	
		tvName.setText(currType.getName().toUpperCase());
		// The state is set before the listener is attached, for the same reason as in the child
		// rows.
		tgl.setChecked(!currType.isFilter());
		
		tgl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Example: turning a group off gives isChecked false, so filter becomes true on
				// the type and on every one of its subtypes.
				currType.setFilter(!isChecked);
				
				ArrayList<YellowPagesSubtype> subtypeList = subtypeMap.get(currType.getId());
				int subtypeCounter = subtypeList.size();
				
				for (int i = 0; i < subtypeCounter; i++) {
					subtypeList.get(i).setFilter(!isChecked);
				}
				
				// This redraws the child rows so their toggles read the flags just copied from the
				// group.
				notifyDataSetChanged();
			}
		});
		
		return result;
	}
	
	public void setOnGroupClickListener(OnGroupClickListener listener)
	{
		this.currOnGroupListener = listener;
	}
}
