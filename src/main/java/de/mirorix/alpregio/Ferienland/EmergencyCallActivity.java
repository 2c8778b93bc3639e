/*
 * Turns a flat resource array of alternating titles and numbers into one list row per pair, and a
 * tap on a row dials that row's number.
 */
package de.mirorix.alpregio.Ferienland;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.mirorix.utils.DefaultListAdapter;

import java.util.Vector;

/**
 * Lists the emergency numbers of R.array.emergencyNumbers (title / number pairs); a tap dials.
 */
public class EmergencyCallActivity extends ListActivity {

	private String[] numbers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		numbers = getResources().getStringArray(R.array.emergencyNumbers);
		Vector<String> rows = new Vector<String>();
		// Steps by two and expects an even array length, so that numbers[i + 1] exists for the
		// last title.
		for (int i = 0; i < numbers.length; i += 2) {
			rows.add(numbers[i] + ": " + numbers[i + 1]);
		}
		setListAdapter(new DefaultListAdapter(this, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row n holds pair n, so its number sits at index 2n + 1; row 2 dials numbers[5].
		// ACTION_DIAL only opens the dialer with the number filled in, it does not place the call.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers[position * 2 + 1])));
	}
}
