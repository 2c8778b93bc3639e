/*
 * Adapts a Vector of strings to a list that uses the platform's one-line row layout.
 */
package de.mirorix.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * One text row per string; the adapter shows the given vector itself, so changes to it appear after
 * notifyDataSetChanged().
 */
public class DefaultListAdapter extends ArrayAdapter<String>
{

	public DefaultListAdapter(Context context, Vector<String> elements)
	{
		// simple_list_item_1 is a single TextView, which ArrayAdapter fills with each element's
		// toString().
		super(context, android.R.layout.simple_list_item_1, elements);
	}
}
