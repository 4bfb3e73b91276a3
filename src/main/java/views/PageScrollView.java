/*
 * A ScrollView that stretches its content to the visible height when the content is shorter.
 */
package views;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Scrolls one page of a session form; the page fills at least the visible height.
 */
public final class PageScrollView extends ScrollView {

	public PageScrollView(Context context) {
		super(context);
		setFillViewport(true);
	}
}
