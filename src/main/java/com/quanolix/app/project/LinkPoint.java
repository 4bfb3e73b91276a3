/*
 * Reads a link point from the project stream and shows it as a bulleted, optionally underlined
 * text line and an optional cached image, both wired to onClick. A click first jumps to the page
 * holding the target point, then expands the URL: links starting with "mds:" go to the session
 * activity as a redirect, and any other non-empty link opens through an ACTION_VIEW intent.
 * onDependencyChanged reuses the same click path, so a visible, non-hidable link runs its actions
 * when a dependency changes once its view exists.
 */
package com.quanolix.app.project;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.app.activities.SessionActivity;

import java.io.EOFException;
import java.io.File;

import app.core.AppUtils;
import app.relay.ProtocolReader;

public final class LinkPoint extends FormField implements View.OnClickListener
{
	protected final int OPTION_NONE = 0, OPTION_FIRST = 1, OPTION_SECOND = 2;

	private File imageFile;
	private boolean scaled;
	/**
	 * Zero means no target page; the old format also forces it to zero when its flag is false.
	 */
	private int targetId = 0;
	private String url = "";
	private int alignment = 0, imageAlign = 0, color = Color.BLUE, textSize = 12;
	private Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	/**
	 * Stays null unless version 45 or later was read, and createView uses that to choose between
	 * textSize and the body text size.
	 */
	private String fontName = null;
	private boolean italic = false, underline = true;

	/*
	Constructs a new Link point
	*/
	public LinkPoint(Project project, ProtocolReader stream) throws Exception
	{
		super(project, stream);

		persist = false;
		// Field reads must match the stream layout for project.version exactly, because each later
		// read depends on the earlier ones.
		if (project.version >= 13)
		{
			targetId = stream.readInt();
			url = stream.readString();
			if (project.version >= 45)
			{
				alignment = stream.readInt();
				fontName = stream.readString();
				// Stored as an absolute value because the stream can hold a negative size.
				textSize = Math.abs(stream.readInt());
				italic = stream.readBoolean();
				underline = stream.readBoolean();
				// italic selects the italic variants and bold selects the bold ones.
				typeface = Typeface.create(fontName, italic ? (bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (bold ? Typeface.BOLD : Typeface.NORMAL));
			}
		}
		else
		{
			boolean hasTarget = stream.readBoolean();
			targetId = stream.readInt();
			if (!hasTarget)
				targetId = 0;
		}
		if (project.version >= 26)
			color = stream.readColor();
		if (project.version >= 39)
		{
			int imageSize = stream.readCount();
			if (imageSize > 0)
			{
				// Any failure while caching the image is reported as an EOFException.
				try
				{
					/* stream the image to a file */
					imageFile = AppUtils.cacheStream(String.format("%d_link_%d", project.getProjectId(), id), stream, imageSize, project.getTimestamp());
				}
				catch (Exception ex)
				{
					throw new EOFException();
				}
				// These two values follow the image bytes and are present only when imageSize is
				// above zero.
				scaled = stream.readBoolean();
				imageAlign = stream.readInt();
			}
		}
	}

	/*
	Called when a field that this point depends on got a new value
	*/
	@Override public void onDependencyChanged(FormField field)
	{
		// layout is non-null only after createView, so this does nothing before the view exists.
		if (visible && !hidable && layout != null)
			onClick(layout);
	}

	/*
	Executes all link actions 
	*/
	@Override public void onClick(View button)
	{
		hideKeyboard();
		if (targetId != 0)
		{
			// Requires the button's context to be a SessionActivity; a different context throws
			// ClassCastException.
			SessionActivity activity = (SessionActivity)button.getContext();
			// Goes to the first page that holds the point with targetId; when none matches, no
			// navigation happens.
			FormField target = PointRegistry.findPointById(targetId);
			for (int i = 0; i < project.pages.size(); i++)
			{
				if (project.pages.get(i).children.contains(target))
				{
					activity.goToPage(i);
					break;
				}
			}
		}

		String link = PointRegistry.expandText(url, null);
		if (link.startsWith("mds:"))
			((SessionActivity)button.getContext()).setRedirectUrl(link);
		else if (link.length() > 0)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(link));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				button.getContext().startActivity(intent);
			}
			catch (Exception ex)
			{}
		}
	}

	/*
	Setup the view controls
	*/
	@Override public View createView(Context context)
	{
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (text.length() > 0)
		{
			/* setup the text view */
			TextView textView = new TextView(context);
			Typeface tf = this.typeface;
			if (tf == null)
				tf = PointRegistry.bodyPaint.getTypeface();
			textView.setTypeface(tf, italic ? (bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (bold ? Typeface.BOLD : Typeface.NORMAL));
			// textSize is used only when fontName was read (version 45 and up); otherwise the
			// body text size applies.
			textView.setTextSize(fontName != null ? textSize : PointRegistry.bodyPaint.getTextSize());
			textView.setTextColor(color);
			switch (alignment)
			{
			// Alignment values other than 0, 1 and 2 fall back to no gravity.
			default: textView.setGravity(Gravity.NO_GRAVITY); break;
			case 0: textView.setGravity(Gravity.LEFT); break;
			case 1: textView.setGravity(Gravity.CENTER); break;
			case 2: textView.setGravity(Gravity.RIGHT); break;
			}
			SpannableString string = new SpannableString("\u2022 "+text);
			string.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 2, 0); /* show the bullet point in black */
			if (underline)
				string.setSpan(new UnderlineSpan(), 2, string.length(), 0);
			textView.setText(string);
			textView.setOnClickListener(this);
			layout.addView(textView);
		}

		if (imageFile != null)
		{
			/* setup the image view */
			BitmapDrawable bitmap = AppUtils.loadDrawable(imageFile, scaled);
			ImageView imageView = new ImageView(context);
			imageView.setImageDrawable(bitmap);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			if (text.length() > 0) /* add a little separation when needed */
				p.setMargins(0, dpToPxInt(2), 0, 0);
			// Other imageAlign values keep the default gravity of the layout params.
			switch (imageAlign)
			{
			case 0: p.gravity = Gravity.LEFT; break;
			case 1: p.gravity = Gravity.CENTER; break;
			case 2: p.gravity = Gravity.RIGHT; break;
			}
			imageView.setOnClickListener(this);
			layout.addView(imageView, p);
		}
		return layout;
	}
}
