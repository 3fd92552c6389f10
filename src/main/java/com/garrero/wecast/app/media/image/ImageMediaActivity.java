/*
 * Hosts one fragment container whose screens are switched by screen-change events from the Otto
 * bus, and sends every back press to the visible fragment first. On a fresh start with an empty
 * container, onResume posts an IMAGE_MEDIA change with clear-stack set, and
 * imageMediaScreenChanged answers it by placing a new ImageMediaFragment. A back-stack listener
 * keeps currentFragment equal to whatever fills the container, and both hardware back and the
 * toolbar home arrow are routed through it.
 */
package com.garrero.wecast.app.media.image;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseActivity;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.events.media.ImageMediaScreenEvent;
import com.garrero.wecast.singletons.App;
import com.squareup.otto.Subscribe;

public class ImageMediaActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

	private FragmentManager mFragmentManager;
	private BaseFragment currentFragment = null;
	private Toolbar mToolBar;
	private boolean mFirstRun = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mFragmentManager = getSupportFragmentManager();
		mFragmentManager.addOnBackStackChangedListener(this);
		// After a recreation the restored fragment gets the back presses; none on a fresh start.
		currentFragment = (BaseFragment) mFragmentManager.findFragmentById(R.id.container);
		
		setContentView(R.layout.activity_media);

		mToolBar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(mToolBar);
		 
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Only a fresh start, not a recreation, may ask for the first screen in onResume.
		mFirstRun = savedInstanceState == null;
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mFirstRun && currentFragment == null) {
			App.getBus().post(new ImageMediaScreenEvent.Changed(ImageMediaScreen.IMAGE_MEDIA, true));
		}
	}

	@Subscribe
	public void imageMediaScreenChanged(ImageMediaScreenEvent.Changed event) {
		
		hideSoftKeyboard();
		
		// PRIOR undoes the last stacked transaction. Only IMAGE_MEDIA builds a new fragment; other
		// values leave currentFragment as it is.
		if(event.getMediaScreen() == ImageMediaScreen.PRIOR) {
			mFragmentManager.popBackStack();
		} else {	
			if(event.getMediaScreen() == ImageMediaScreen.IMAGE_MEDIA) {
				currentFragment = new ImageMediaFragment(); 
			}
			
			if(event.isClearStack()) {
				// Clear-stack pops every entry, then replaces without stacking, so back from this
				// screen falls through to the activity.
				mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mFragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
			} else {
				// A stacked replace lets PRIOR or back return to the previous fragment.
				mFragmentManager.beginTransaction().replace(R.id.container, currentFragment).addToBackStack("containerFragmentTransaction").commit();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			// The home arrow goes through the same back handling as the hardware key.
			onBackPressed();
		}
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackStackChanged() {
		// A popped entry shows the fragment below it again, which then gets the back presses.
		currentFragment = (BaseFragment) mFragmentManager.findFragmentById(R.id.container);
	}

	@Override
	public void onBackPressed() {		
		// The fragment returns true when it consumed the press.
		if(currentFragment == null || !currentFragment.onBackPressed()) {
			super.onBackPressed();	
		}
	}
}
