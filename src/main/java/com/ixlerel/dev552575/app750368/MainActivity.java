package com.ixlerel.dev552575.app750368;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the classes of R.array.activity_000_classes by their titles
 * (R.array.activity_000_titles). A tap starts a screen, or runs a store link's runIntent.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	/**
	 * An entry the manifest lists as an activity is started; any other is a class with a
	 * runIntent(Context).
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ComponentName entry = new ComponentName(this, classNames[position]);
		try {
			getPackageManager().getActivityInfo(entry, 0);
			startActivity(new Intent().setComponent(entry));
		} catch (PackageManager.NameNotFoundException notAnActivity) {
			try {
				final Class<?> link = Class.forName(classNames[position]);
				link.getMethod("runIntent", Context.class).invoke(link.newInstance(), this);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
