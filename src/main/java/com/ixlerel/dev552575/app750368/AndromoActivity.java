package com.ixlerel.dev552575.app750368;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. A screen sets its layout in setContentView(); the layout's toolbar
 * then takes the action bar's place, with an up arrow that leads back to the launcher
 * (MainActivity) when the launcher lists the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Up navigation check: a screen can go up when its class is among the classes its parent
	 * lists. The style names how the screen navigates; the screens pass "material" (the toolbar's
	 * up arrow), the only style there is.
	 */
	public static class ThemeHelper {
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	/**
	 * Sets the screen's layout, which holds a Toolbar with the id toolbar.
	 */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/**
	 * The class names the parent screen (the launcher) lists.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * Once the screen has built its views, it gets the toolbar's color (no dark color: -1) and,
	 * after the first frame, its delayed ad load.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * A color is -1 when there is none.
	 */
	protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * The screens inflate their own menu; the base adds no items of its own to it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
