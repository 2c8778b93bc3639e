/* Replacement for BalloonOverlayView of the android-mapviewballoons library, which no registry
 * serves: a balloon that shows an osmdroid OverlayItem's title and snippet. */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Ferienland.R;

import org.osmdroid.views.overlay.OverlayItem;

/**
 * The balloon: balloon_main_layout (a LinearLayout with a stateful background) holds
 * balloon_inner_layout, the tappable region with the texts.
 */
public class BalloonOverlayView extends FrameLayout {

	private final TextView title;
	private final TextView snippet;
	private final boolean titleOnly;

	/**
	 * @param balloonBottomOffset
	 *            pixels between the balloon's bottom and the point it belongs to
	 * @param titleOnly
	 *            show the title without the snippet
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset, boolean titleOnly) {
		// Built in code with no close button, whereas the library inflated its balloon from an XML
		// layout that has one.
		super(context);
		this.titleOnly = titleOnly;
		setPadding(0, 0, 0, balloonBottomOffset);

		LinearLayout main = new LinearLayout(context);
		main.setId(R.id.balloon_main_layout);
		main.setBackgroundResource(R.drawable.balloon_background);
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		main.setPadding(padding, padding, padding, padding);

		LinearLayout inner = new LinearLayout(context);
		inner.setId(R.id.balloon_inner_layout);
		inner.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setTextSize(16);
		snippet = new TextView(context);
		snippet.setTextColor(Color.DKGRAY);
		inner.addView(title);
		inner.addView(snippet);
		main.addView(inner);
		addView(main);
	}

	public void setData(OverlayItem item) {
		title.setText(item.getTitle());
		snippet.setText(item.getSnippet());
		boolean hideSnippet = titleOnly || item.getSnippet() == null || item.getSnippet().length() == 0;
		snippet.setVisibility(hideSnippet ? View.GONE : View.VISIBLE);
	}
}
