/*
 * Shows the subtypes of one yellow-pages type as a list under a header row that names the type,
 * with colours, fonts and drawables taken from ResourcesUtils. onCreate builds the views, wires
 * the listeners, reads the type from the intent extras and then starts GetSubtypeIconsTask. The
 * task loads the subtypes with their images off the UI thread behind a spinner the user cannot
 * dismiss, and fills the adapter when it finishes. The back button asks the parent ScreenGroup to
 * destroy this screen, and the map button pushes a map screen filtered to this type. Scroll and
 * touch events drive the inherited fade and scroll-indicator logic.
 */
package com.brivevo.ctplib;

import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.adapter.SubtypesAdapter;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.enums.FilterEnum;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.singleton.CachedData;
import com.brivevo.ctplib.util.ResourcesUtils;

import java.util.ArrayList;

public class YellowPagesSubtypesScreen extends ScrollActivity {

	private SubtypesAdapter adapter;
	private ArrayList<YellowPagesSubtype> subtypeList;
	private View headerView;
	private Button ivBack,ivMap;
	private YellowPagesType currType;
	private ProgressDialog pdSaveIcons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yellow_pages_subtypes_screen);

		initVariables();
		initListeners();
		// This must run after initVariables, because it hands the type to the adapter created
		// there. It must also run before setTypeName and the task, which both read currType.
		loadParamsFromBundle();
		setTypeName();

		// The task reads currType in doInBackground, so it may start only once the bundle has been
		// read.
		GetSubtypeIconsTask iconTask = new GetSubtypeIconsTask();
		iconTask.execute();
	}

	@Override
	public void initVariables() {
		super.initVariables();
		// Starts empty so that onScroll can call subtypeList.size() before the background load
		// replaces the list.
		subtypeList = new ArrayList<YellowPagesSubtype>();

		((ImageView) findViewById(R.id.ivHeaderLogo)).setImageDrawable(ResourcesUtils.getResourceDrawable(this,"header_logo"));
		
		ivBack = (Button) findViewById(R.id.iv_yp_subtypes_back);
		ivBack.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_back"));
		ivBack.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarButtonTextColor"));
		
		ivMap = (Button) findViewById(R.id.iv_yp_subtypes_map);
		ivMap.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_map_default"));
		ivMap.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarButtonTextColor"));
		
		headerView = getLayoutInflater().inflate(R.layout.header_view_sub, null);
		
		((TextView)headerView.findViewById(R.id.tvSubChoose)).setTextColor(ResourcesUtils.getTextColor(this, "tableHeaderTextColor"));
		((TextView)headerView.findViewById(R.id.tvSubChoose)).setTextSize(ResourcesUtils.getFontSize(this, "tableHeaderTextFontSize"));
		
		lv_cities = (ListView) findViewById(R.id.lv_subtypes);
		// The header is added before setAdapter, which older ListView versions require.
		lv_cities.addHeaderView(headerView);
		
		adapter = new SubtypesAdapter(this);
		lv_cities.setAdapter(adapter);

		findViewById(R.id.btn_yp_subtypes_list_selected).setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this,"btn_header_list_selected"));
		((Button)findViewById(R.id.btn_yp_subtypes_list_selected)).setTextColor(ResourcesUtils.getTextColor(this, "navbarHilightedButtonTextColor"));
		
		((LinearLayout)findViewById(R.id.llMainShadow)).setBackgroundColor(ResourcesUtils.getBGColor(this, "navbarSeparatorColor"));
		
		findViewById(R.id.llHeader).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0f, GradientDrawable.Orientation.TOP_BOTTOM));
		
		// The dialog is built on the parent ScreenGroup's context, because this screen runs inside
		// that group. It cannot be cancelled, so it stays up until onPostExecute dismisses it.
		pdSaveIcons = new ProgressDialog(getParentActivity());
		pdSaveIcons.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdSaveIcons.setIndeterminate(true);
		pdSaveIcons.setMessage(getResources().getString(R.string.pd_subtypes_get_icons));
		pdSaveIcons.setCancelable(false);
	}

	private void initListeners() {		
		headerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		lv_cities.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					fadeOut();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
				// onListScroll gets the subtype count rather than totalItemCount, because
				// totalItemCount also counts the header row.
				mCanScrollBeHidden = false;			
				onListScroll(subtypeList.size(),firstVisibleItem,visibleItemCount);
			}				
		});

		lv_cities.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// MOVE shows the indicator and UP fades it out. Returning false lets the ListView
				// still handle the scroll itself.
				if(event.getAction()==MotionEvent.ACTION_MOVE){
					fadeIn();
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					fadeOut();
				}
				return false;
			}	
		});

		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// it's this screen not on top of the stack anymore. so we need to destroy it
				getParentActivity().destroyActivity();
			}
		});

		ivMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("map_filter", FilterEnum.PARTICULAR_TYPE);
				// The map is limited to the type read from the intent, keyed by its id.
				bundle.putLong("type_id", currType.getId());

				ScreenGroup group = getParentActivity();
				group.addScreen(ActionScreen.MAP_SCREEN, bundle);
			}
		});
	}

    @Override
    protected void onResume() {
    	// The seek bar is hidden before super.onResume runs.
    	mSeekBar.setVisibility(View.INVISIBLE);
        super.onResume();
    }
    
	private void loadParamsFromBundle(){
		// Callers must put a YellowPagesType under "type" in the extras, since this screen reads
		// it here.
		currType = (YellowPagesType) getIntent().getExtras().getParcelable("type");
		adapter.setCurrType(currType);
	}

	private void setTypeName(){
		((TextView)headerView.findViewById(R.id.tvSubChoose)).setText(currType.getName());
	}

	private class GetSubtypeIconsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdSaveIcons.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// This runs off the UI thread. The lookup by the current city id and currType's id
			// replaces subtypeList, which onScroll also reads.
			CachedData.getInstance();
			
			// we need the images loaded
			subtypeList = CachedData.getSubtypeListWithImages(getApplicationContext(),
					Datasource.getCurrentCityId(getApplicationContext()), 
					currType.getId());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// now fill the adapter
			pdSaveIcons.dismiss();
			// The adapter is filled on the UI thread after the dialog closes, with one add per
			// subtype.
			for (YellowPagesSubtype subtype : subtypeList) {
				adapter.add(subtype);
			}
		}
	}
}
