/*
 * Shows a user's location history by drilling down through a ViewPager of pages: a groups list,
 * then the users of the chosen group, then a map for the chosen user. The page list lives in
 * HistoryPagerAdapter; each selection callback trims it before appending the next page, so it
 * holds at most three pages. Back moves one page left and drops the last page. A banner is added
 * when the layout has an ad container.
 */
package com.fenravex.xgpstracker;

import android.os.Bundle;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.fenravex.xgpstracker.fragments.HistoryGroupsList;
import com.fenravex.xgpstracker.fragments.HistoryMapFragment;
import com.fenravex.xgpstracker.fragments.UsersFragment;
import com.fenravex.xgpstracker.utils.AdsManager;

public class History extends MyBaseActivity implements UsersFragment.OnUserItemClickListener,HistoryGroupsList.OnGroupItemClickListener{

    private ViewPager vpTabs;
	private HistoryPagerAdapter pager;
	private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.history));
        setupAds();

		Slide exitSlide = new Slide(Gravity.TOP);


		getWindow().setExitTransition(exitSlide);

		Slide reenterSlide = new Slide(Gravity.BOTTOM);

		getWindow().setReenterTransition(reenterSlide);

        vpTabs = findViewById(R.id.vpHistory);
		// The pager id is passed so the adapter can add it to each page's arguments as
		// "viewPagerId".
		pager = new HistoryPagerAdapter(getSupportFragmentManager(), R.id.vpHistory);
		pager.addFragment(new HistoryGroupsList());
		vpTabs.setAdapter(pager);


    }

	private void setupAds(){
		FrameLayout container = findViewById(R.id.ad_view_container);
		if(container != null){
			// Create an AdView and set the ad unit ID on it.
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
			container.addView(adView);
			AdsManager.loadBanner(this,adView,true);
		}
	}

    @Override
    public void onGroupSelected(int groupId) {
		// More than one page means a users page already exists; the list is rebuilt from a new
		// groups page so it becomes [groups, users]. For [groups, users(3), map(7)], choosing
		// group 5 gives [groups, users(5)].
		if(pager.getCount() > 1) {
			pager.removeAllFragment();
			pager.addFragment(new HistoryGroupsList());
		}
		pager.addFragment(UsersFragment.newInstance(groupId));
    }

    @Override
    public void onUserSelected(int userId) {
		// A third page is an older map, which is dropped so a new user replaces it: [groups,
		// users, map(2)] becomes [groups, users, map(9)].
		if(pager.getCount() > 2) {
			pager.removeLastFragment();
		}
		pager.addFragment(HistoryMapFragment.newInstance(userId));
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onDestroy() {
		Log.d("HISTORYAc", "onDestroy: "+vpTabs);
		if(pager != null){
			if(pager.getCount()>0)
				pager.removeAllFragment();
		}
		pager = null;
		vpTabs = null;
		// Clears the nativeAd reference inherited from MyBaseActivity.
		if(nativeAd != null){
			nativeAd = null;
		}
		if(adView != null) adView.destroy();
		adView = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// From page 2 of three, the view moves to page 1 and the list shrinks to two pages; on
		// page 0 the activity handles back normally.
		if(vpTabs != null && vpTabs.getCurrentItem() != 0){
			vpTabs.setCurrentItem(vpTabs.getCurrentItem() -1);
			pager.removeLastFragment();
		}else {
			vpTabs = null;
			super.onBackPressed();
		}
	}

}
