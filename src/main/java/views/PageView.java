/*
 * Builds one page in the constructor as a vertical stack: an optional header image, an optional
 * prompt heading, then the view of each point. Each point gets its text refreshed before
 * createView and onAttach after it, and commitValues runs the same onAttach pass again after it
 * clears focus. destroy has every point drop its views and empties the layout, so the points can
 * build new ones later.
 */
package views;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.app.activities.SessionActivity;
import com.quanolix.app.project.FormField;
import com.quanolix.app.project.FormField.ItemKey;
import com.quanolix.app.project.PointGroup;
import com.quanolix.app.project.Project;

import java.util.ArrayList;

import ui.PreviewClickListener;

/**
 * One page of a session form: the page prompt, then the views of its points in order.
 */
public final class PageView extends LinearLayout {

	private final PointGroup page;

	public PageView(SessionActivity activity, PointGroup page) {
		super(activity);
		this.page = page;
		Project project = page.project;

		setOrientation(VERTICAL);
		setBackground(project.tileImage);
		// Margin and spacing are in dp and are turned into pixels here.
		int margin = FormField.dpToPxInt(project.margin);
		setPadding(margin, margin, margin, margin);

		if (project.headerImage != null) {
			View header = new View(activity);
			header.setBackground(project.headerImage);
			// The header takes the full width and the image's own height.
			addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, project.headerImage.getIntrinsicHeight()));
		}

		// The prompt heads the page; when the page has a hint, a tap on the prompt shows it.
		if (page.prompt.length() > 0) {
			TextView heading = new TextView(activity);
			heading.setText(page.prompt);
			heading.setTypeface(project.headingPaint.getTypeface());
			heading.setTextSize(project.headingPaint.getTextSize());
			heading.setTextColor(project.headingPaint.getColor());
			if (page.hint.length() > 0) {
				heading.setOnClickListener(new PreviewClickListener(heading, page));
			}
			addView(heading);
		}

		int spacing = FormField.dpToPxInt(project.spacing);
		for (FormField point : page.children) {
			// The label text must be expanded before the view that shows it is built.
			point.refreshText();
			// A point without a user interface (Logic) gives no view.
			View view = point.createView(activity);
			if (view != null) {
				// A point that is not shown still gets its view, set to GONE so it takes no space.
				view.setVisibility(point.isShown() ? View.VISIBLE : View.GONE);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The spacing separates a view from whatever is above it, header and heading
				// included; only the very first child gets none.
				params.topMargin = getChildCount() > 0 ? spacing : 0;
				addView(view, params);
			}
			// Called for every point, including those that give no view.
			point.onAttach();
		}
	}

	/**
	 * Ends the edit in progress: a point stores its typed value when its view loses focus.
	 */
	public void commitValues() {
		View focus = findFocus();
		if (focus != null) {
			focus.clearFocus();
			InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden only when something had focus.
			manager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		// Points whose views hold an edit of their own (a sketch's strokes) store it.
		for (FormField point : page.children) {
			point.onAttach();
		}
	}

	/**
	 * The required points of this page that are left incomplete, in page order.
	 */
	public Iterable<ItemKey> getIncompletePoints() {
		ArrayList<ItemKey> missing = new ArrayList<ItemKey>();
		for (FormField point : page.children) {
			// Each point adds its own missing keys to the shared list.
			point.collectMissing(missing);
		}
		return missing;
	}

	/**
	 * Lets every point drop its views, so the next visit builds fresh ones.
	 */
	public void destroy() {
		for (FormField point : page.children) {
			point.clearViews();
		}
		removeAllViews();
	}
}
