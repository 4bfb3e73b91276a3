package com.quanolix.app.project;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import app.core.AppUtils;
import app.relay.ProtocolReader;
import ui.PreviewClickListener;

/**
 * Static form element: text, a divider line and/or an image. It is hidable and its value is not
 * persisted.
 */
public final class LayoutPoint extends FormField
{
	private String content = "";
	private int alignment = 0;
	private Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	private int textSize = -12;
	private boolean underline = false, italic = false;
	private int color = Color.BLACK;

	private File imageFile;
	private boolean scaled;

	private TextView textView;
	private ImageView imageView;

	/*
	Creates a new Layout point
	*/
	public LayoutPoint(Project project, ProtocolReader stream) throws Exception
	{
		super(project, stream);

		hidable = true;
		persist = false;
		// Strips carriage returns so that only line feeds remain as line breaks.
		content = stream.readString().replace("\r", "");
		alignment = stream.readInt();
		// Reads must follow the stream layout of project.version exactly; skipping or
		// reordering one desynchronises every later read.
		if (project.version >= 12)
		{
			String family = stream.readString();
			textSize = stream.readInt();
			italic = stream.readBoolean();
			// italic selects the italic variants and bold selects the bold ones.
			typeface = Typeface.create(family, italic ? (bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (bold ? Typeface.BOLD : Typeface.NORMAL));
			underline = stream.readBoolean();
		}
		if (project.version >= 11)
			color = stream.readColor();
		// Streams below version 14 carry two extra ints, which are read and dropped.
		if (project.version < 14)
			stream.readInt(); /* legacy value, ignored */
		if (project.version < 14)
			stream.readInt(); /* legacy value, ignored */

		// The image bytes are cached to a file named from the project id and point id, e.g.
		// "5_layout_12". The scaled flag follows them only from version 38 on.
		int imageSize = stream.readCount();
		if (imageSize > 0)
		{
			/* stream the image to a file */
			imageFile = AppUtils.cacheStream(String.format("%d_layout_%d", project.getProjectId(), id), stream, imageSize, project.getTimestamp());
			scaled = (project.version >= 38 ? stream.readBoolean() : false);
		}
	}

	/*
	Called when a field that this point depends on got a new value
	*/
	@Override public void onDependencyChanged(FormField field)
	{
		if (textView != null)
		{
			String expanded = PointRegistry.expandText(content, null);
			if (!expanded.equals(textView.getText()))
			{
				if (underline)
				{
					SpannableString span = new SpannableString(expanded);
					span.setSpan(new UnderlineSpan(), 0, span.length(), 0);
					textView.setText(span);
				}
				else
					textView.setText(expanded);
			}
		}
	}

	/*
	Setup the view controls
	*/
	@Override public View createView(Context context)
	{
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		/* determine if there is text that should be shown and if it is just a divider */
		boolean line = false, showText = false;
		// Text made only of '-' counts as a divider. "---" gives a line and "--a" gives text;
		// empty text gives neither.
		for (int i = 0, l = content.length(); i < l; i++)
		{
			if (content.charAt(i) != '-')
			{
				showText = true;
				line = false;
				break;
			}
			line = true;
		}

		// When an image is present, dash-only text produces neither a line nor text, only the
		// image.
		if (line && imageFile == null)
		{
			/* just a horizontal line */
			View view = new View(context);
			view.setBackgroundColor(color);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxInt(1));
			layout.addView(view, p);
		}
		else
		{
			if (showText) /* is there text to show? */
			{
				/* yes, setup the text view */
				textView = new TextView(context);
				Typeface tf = this.typeface;
				if (tf == null)
					tf = PointRegistry.bodyPaint.getTypeface();
				textView.setTypeface(tf, italic ? (bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (bold ? Typeface.BOLD : Typeface.NORMAL));
				// The size may be stored negative (the default is -12), so its magnitude is used.
				textView.setTextSize(Math.abs(textSize));
				textView.setTextColor(color);
				// Other alignment values keep the default gravity.
				switch (alignment)
				{
				case 0: textView.setGravity(Gravity.LEFT); break;
				case 1: textView.setGravity(Gravity.CENTER); break;
				case 2: textView.setGravity(Gravity.RIGHT); break;
				}
				if (underline)
				{
					SpannableString string = new SpannableString(PointRegistry.expandText(content, this));
					string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
					textView.setText(string);
				}
				else
					textView.setText(PointRegistry.expandText(content, this));
				layout.addView(textView);
			}
		}
		if (imageFile != null)
		{
			/* setup the image view */
			BitmapDrawable bitmap = AppUtils.loadDrawable(imageFile, scaled);
			imageView = new ImageView(context);
			imageView.setImageDrawable(bitmap);
			if (showText)
			{
				/* position the image view with a little distance to the text view */
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// The spacing is added only when text sits above the image.
				p.setMargins(0, dpToPxInt(PointRegistry.spacing), 0, 0);
				layout.addView(imageView, p);
			}
			else
				layout.addView(imageView);
		}
		if (!action.isEmpty()) /* does the point have any preview actions? */
		{
			/* install the event handlers */
			TextView anchor = (textView == null ? new TextView(context) : textView);
			PreviewClickListener listener = new PreviewClickListener(anchor, this);
			if (textView != null)
				textView.setOnClickListener(listener);
			if (imageView != null)
				imageView.setOnClickListener(listener);
		}
		return layout;
	}

	/*
	Destroys the view controls
	*/
	@Override public void clearViews()
	{
		textView = null;
		if (imageView != null)
			imageView.setImageDrawable(null);
		imageView = null;
		super.clearViews();
	}
}
