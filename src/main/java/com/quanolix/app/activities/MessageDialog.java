/*
 * A reusable dialog with a title, a message and up to three buttons: yes, no and a cancel button
 * that is always wired. The constructors inflate the layout and give the cancel button the
 * translated OK caption and this dialog as its click handler. The builder methods swap captions,
 * reveal the optional yes or no buttons and store each button's listener as the view's tag. Every
 * button click goes through onClick, which calls the tagged listener if there is one and then
 * always dismisses the dialog.
 */
package com.quanolix.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quanolix.app.R;

import app.core.LanguageManager;

public final class MessageDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Receives the id of the clicked view, such as R.id.yes or R.id.no, as the choice.
	 */
	public interface ButtonListener
	{
		public void onButtonClick(int choice);
	}
	
	public MessageDialog(Context context, CharSequence title)
	{
		this(context, title, null);
	}
	
	public MessageDialog(Context context, CharSequence title, CharSequence message)
	{
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_dialog);
		
		((TextView) findViewById(R.id.title)).setText(title);

		// A null message leaves the message view with whatever text the layout gives it.
		if (message != null)
			setMessage(message);

		TextView cancel = ((TextView) findViewById(R.id.cancel));
		cancel.setText(LanguageManager.translate("System.OK"));
		// Only the cancel button gets its click handler here; setCancelButton later changes only
		// its caption and tag, relying on this handler.
		cancel.setOnClickListener(this);
	}

	public static void showError(Context context, CharSequence title, CharSequence message)
	{
		MessageDialog dialog = new MessageDialog(context, title, message);
		dialog.markAsError();
		dialog.show();
	}
	
	public static void showMessage(Context context, CharSequence title, CharSequence message)
	{
		MessageDialog dialog = new MessageDialog(context, title, message);
		dialog.show();
	}

	public static void showException(Context context, CharSequence title, Exception ex)
	{
		// The exception's localized message may be null, in which case the dialog shows no message
		// of its own.
		showError(context, title, ex.getLocalizedMessage());
	}
	
	public TextView getMessageView()
	{
		return (TextView) findViewById(R.id.message);
	}
	
	public MessageDialog withDefaultCancel()
	{
		// Resets the cancel caption to the translated Cancel and clears its tag, so that button
		// just dismisses.
		return withCancel(null);
	}
	
	public MessageDialog withCancel(ButtonListener listener)
	{
		return setCancelButton(LanguageManager.translate("System.Cancel"), listener);
	}
	
	public MessageDialog setCancelButton(CharSequence caption, ButtonListener listener)
	{
		final TextView cancel = ((TextView) findViewById(R.id.cancel));
		cancel.setText(caption);
		cancel.setTag(listener);
		return this;
	}

	public void markAsError()
	{
		// Paints the title bar opaque dark red to mark the dialog as an error.
		findViewById(R.id.title).setBackgroundColor(Color.argb(255, 0xCC, 0, 0));
	}

	public void setMessage(CharSequence message)
	{
		((TextView) findViewById(R.id.message)).setText(message);
	}
	
	public MessageDialog withNoButton(ButtonListener listener)
	{
		setNoButton(LanguageManager.translate("System.No"), listener);
		return withDefaultCancel();
	}
	
	public MessageDialog setNoButton(CharSequence caption, ButtonListener listener)
	{
		final TextView text = ((TextView)findViewById(R.id.no));
		text.setText(caption);
		text.setVisibility(View.VISIBLE);
		text.setOnClickListener(this);
		// The listener rides on the tag; onClick reads it back and passes the view id.
		text.setTag(listener);
		
		findViewById(R.id.left_line).setVisibility(View.VISIBLE);
		
		return this;
	}

	public MessageDialog withYesNoButtons(ButtonListener listener)
	{
		setYesButton(LanguageManager.translate("System.Yes"), listener);
		// Must come after setYesButton, which resets the cancel caption to Cancel; this overrides
		// it to No with no listener, so No only dismisses.
		return setCancelButton(LanguageManager.translate("System.No"), null);
	}
	
	public MessageDialog setYesButton(CharSequence caption, ButtonListener listener)
	{
		final TextView text = ((TextView)findViewById(R.id.yes));
		text.setText(caption);
		text.setVisibility(View.VISIBLE);
		text.setOnClickListener(this);
		text.setTag(listener);
		
		findViewById(R.id.right_line).setVisibility(View.VISIBLE);
		
		// The cancel button is reset every time the yes button is set, so any custom cancel
		// caption must be applied afterwards.
		return withDefaultCancel();
	}
	
	@Override
	public void onClick(View v)
	{
		Object taggedListener = v.getTag();
		if (taggedListener instanceof ButtonListener)
			((ButtonListener)taggedListener).onButtonClick(v.getId());
		// Dismisses even when no listener is tagged, so a button without a listener simply closes
		// the dialog.
		dismiss();
	}
}
