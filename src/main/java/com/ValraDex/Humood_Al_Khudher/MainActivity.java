package com.ValraDex.Humood_Al_Khudher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the 14 podcast sections by title and opens the one tapped. It is the
 * parent screen that R.array.activity_000_classes names for every section.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	static final int[] SECTION_TITLES = {
		R.string.Podcast28916_activity_title, R.string.Podcast28917_activity_title,
		R.string.Podcast28918_activity_title, R.string.Podcast28919_activity_title,
		R.string.Podcast28920_activity_title, R.string.Podcast28921_activity_title,
		R.string.Podcast28922_activity_title, R.string.Podcast28923_activity_title,
		R.string.Podcast28924_activity_title, R.string.Podcast28925_activity_title,
		R.string.Podcast28926_activity_title, R.string.Podcast28927_activity_title,
		R.string.Podcast28928_activity_title, R.string.Podcast28929_activity_title
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		String[] titles = new String[SECTION_TITLES.length];
		for(int i = 0; i < titles.length; i++)
			titles[i] = getString(SECTION_TITLES[i]);
		ListView sections = (ListView) findViewById(R.id.sections);
		sections.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		sections.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// By class name, so the launcher needs no section class to compile
		startActivity(new Intent().setClassName(this, getPackageName() + ".Podcast" + (28916 + position)));
	}
}
