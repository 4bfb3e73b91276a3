/*
 * An activity base that keeps one prompt panel inside the R.id.bob_frame container, built from the
 * relay connection's upgrade, language and error state. refreshPrompt clears the current callback,
 * lets buildPrompt choose and show a prompt, and removes the panel if nothing set a callback.
 * Packets, state changes and onResume all trigger this refresh, and the panel's yes and no buttons
 * are routed through onClick to the callback stored by showPrompt. Confirming a download swaps the
 * buttons for progress indicators that onProgress keeps updated.
 */
package com.quanolix.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.utils.FileProvider;

import app.core.LanguageManager;

import app.relay.MessageType;
import app.relay.ProtocolReader;
import app.relay.RelayClient;

import java.io.File;
import java.io.IOException;

public abstract class UpdatePromptActivity extends BaseActivity
{
	/**
	 * Set only in setContentView; onStateChanged skips refreshing until it exists.
	 */
	private ViewGroup frameContainer;
	private View promptView;
	/**
	 * Time of onCreate, used so that prompts present at launch appear without sliding in.
	 */
	private long startTime;
	private ConfirmCallback callback;
	/**
	 * True only while a progress download is being followed; onProgress clears it once progress is
	 * no longer showing.
	 */
	private boolean progressShown;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		startTime = SystemClock.elapsedRealtime();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		refreshPrompt();
	}
	
	@Override
	public void setContentView(final int layoutResId)
	{
		super.setContentView(layoutResId);

		frameContainer = (ViewGroup) findViewById(R.id.bob_frame);
	}
	
	protected final void refreshPrompt()
	{
		callback = null;
		buildPrompt();
		// showPrompt stores a callback, so a null callback here means buildPrompt showed nothing
		// and any old panel must go.
		if (callback == null)
			hidePrompt();
	}
	
	protected final void hidePrompt()
	{
		if (promptView != null)
		{
			frameContainer.removeView(promptView);
			promptView = null;
		}
	}
	
	/**
	 * Order sets the priority: a pending execute, then a download, then a connection error, then
	 * the language prompt. With no language update offered and no error, nothing is shown.
	 */
	protected void buildPrompt()
	{
		String title, message, yesCaption, noCaption;
		ConfirmCallback promptCallback;
		final String upgradeVerString = connection.getUpgradeVersion();
		if (upgradeVerString != null)
		{
			title = LanguageManager.translate("Upgrade.ConfirmDownloadTitle");
			message = LanguageManager.format("Upgrade.ConfirmExecute", upgradeVerString);
			yesCaption = LanguageManager.translate("System.Yes");
			noCaption = LanguageManager.translate("System.No");
			promptCallback = new ExecuteCallback(); 
		}
		else
		{
			final String upgradeDownload = connection.getPendingUpgrade();
			if (upgradeDownload != null)
			{
				title = LanguageManager.translate("Upgrade.ConfirmDownloadTitle");
				message = LanguageManager.format("Upgrade.ConfirmDownload", upgradeDownload);
				yesCaption = LanguageManager.translate("System.Yes");
				noCaption = LanguageManager.translate("System.No");
				promptCallback = new DownloadCallback(); 
			}
			else if (!connection.isLanguageUpdateOffered())
			{
				final String errorString = connection.getError(true);
				if (errorString != null)
					showPrompt(LanguageManager.translate("Network.ErrorTitle"), errorString, LanguageManager.translate("System.OK"), null, new NetworkErrorCallback());
				return;
			}
			else
			{
				title = LanguageManager.translate("Upgrade.ConfirmLanguageTitle");
				message = LanguageManager.translate("Upgrade.ConfirmLanguage");
				yesCaption = LanguageManager.translate("System.Yes");
				noCaption = LanguageManager.translate("System.No");
				promptCallback = new LanguageDownloadCallback(); 
			}
		}
		showPrompt(title, message, yesCaption, noCaption, promptCallback);
	}
	
	protected final void showProgress(final boolean isCheck)
	{
		if (promptView != null)
		{
			promptView.findViewById(R.id.bob_progress).setVisibility(View.VISIBLE);
			promptView.findViewById(R.id.bob_linear).setVisibility(View.GONE);
			promptView.findViewById(R.id.bob_buttons).setVisibility(View.GONE);

			// The language download passes false, so its progress never reveals the linear bar and
			// stays on the plain progress view.
			progressShown = isCheck;
		}
	}
	
	protected final void showPrompt(final String title, final String message, final String yesCaption, final String noCaption, ConfirmCallback callback)
	{
		boolean fresh = false;
		if (promptView == null)
		{
			// The panel is inflated once and reused; later calls only replace its texts, buttons
			// and callback.
			promptView = getLayoutInflater().inflate(R.layout.bob, frameContainer, false);
			frameContainer.addView(promptView);

			fresh = true;
		}

		((TextView) promptView.findViewById(R.id.bob_title)).setText(title);

		((TextView) promptView.findViewById(R.id.bob_message)).setText(message);

		final Button yes = (Button) promptView.findViewById(R.id.bob_yes);
		yes.setText(yesCaption);
		yes.setOnClickListener(this);

		final Button no = (Button) promptView.findViewById(R.id.bob_no);
		if (noCaption != null)
		{
			no.setText(noCaption);
			no.setOnClickListener(this);
			no.setVisibility(View.VISIBLE);
		}
		else
			no.setVisibility(View.GONE);
		
		promptView.findViewById(R.id.bob_progress).setVisibility(View.GONE);
		promptView.findViewById(R.id.bob_linear).setVisibility(View.GONE);
		promptView.findViewById(R.id.bob_buttons).setVisibility(View.VISIBLE);
		
		this.callback = callback;

		// Animates only a newly added panel in a resumed activity more than one second after
		// onCreate.
		if (resumed && fresh && SystemClock.elapsedRealtime() - startTime > 1000)
		{
			// slide a newly added prompt in from below its own height
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) promptView.getLayoutParams();
			// Example: a 1080 pixel wide container with 16 pixel side margins lets the panel be at
			// most 1048 pixels wide.
			int totalWidth = frameContainer.getWidth() - params.leftMargin - params.rightMargin;
			// Measuring with unspecified height yields the panel's natural height before layout
			// has run, which sets the slide distance.
			promptView.measure(View.MeasureSpec.makeMeasureSpec(totalWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int totalHeight = promptView.getMeasuredHeight();
			TranslateAnimation translation = new TranslateAnimation(0, 0, totalHeight, 0);
			translation.setInterpolator(new AccelerateDecelerateInterpolator());
			translation.setDuration(250);
			promptView.setAnimation(translation);
			translation.start();
		}
	}

	@Override
	public void onProgress(final RelayClient client, final int progress)
	{
		// The linear bar is updated only while the progress view is still visible; once showPrompt
		// has restored the buttons the flag is reset here.
		if (progressShown && promptView != null && promptView.findViewById(R.id.bob_progress).getVisibility() == View.VISIBLE)
		{
			final ProgressBar linear = (ProgressBar)promptView.findViewById(R.id.bob_linear);
			linear.setProgress(progress);
			linear.setVisibility(View.VISIBLE);
		}
		else
			progressShown = false;
	}
	
	@Override
	public boolean onPacket(RelayClient client, MessageType msg, ProtocolReader reader) throws IOException
	{
		switch (msg)
		{
			case S2C_UPGRADE_ADVISE:
			case S2C_UPGRADE_PAYLOAD:
			case S2C_LANGUAGE_PAYLOAD:
				// Each of these packets can change the upgrade or language state, so the prompt is
				// rebuilt before the base class handles the packet.
				refreshPrompt();
				break;
		}
		return super.onPacket(client, msg, reader);
	}
	
	@Override
	public void onStateChanged(final RelayClient client)
	{
		super.onStateChanged(client);
		
		if (frameContainer != null)
			refreshPrompt();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.bob_no:
				// The callback may be null when the panel has just been hidden, so clicks are
				// ignored then.
				if (callback != null)
					callback.onCancel();
				break;
			case R.id.bob_yes:
				if (callback != null)
					callback.onConfirm();
				break;
			default:
				// Any other view id goes to the base activity's click handling.
				super.onClick(v);
		}
	}

	protected interface ConfirmCallback
	{
		public void onConfirm();
		public void onCancel();
	}

	private final class NetworkErrorCallback implements ConfirmCallback
	{
		@Override
		public void onCancel() { }

		@Override
		public void onConfirm()
		{
			// The error is acknowledged before refreshing so the same error is not immediately
			// shown again.
			connection.acknowledgeError();
			refreshPrompt();
		}
	}
	
	private final class ExecuteCallback implements ConfirmCallback
	{
		@Override
		public void onCancel()
		{
			// Declining drops the pending upgrade and moves on to the next prompt in priority
			// order.
			connection.clearUpgrade();
			
			refreshPrompt();
		}

		@Override
		public void onConfirm()
		{
			// Opens the downloaded upgrade.apk where RelayClient stored it.
			final Uri apk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getFileUri(UpdatePromptActivity.this, "upgrade")
				: Uri.fromFile(new File(getExternalCacheDir(), "upgrade.apk"));
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apk, "application/vnd.android.package-archive");
			// Lets the package installer read the content URI it is given.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		}
	}

	private final class LanguageDownloadCallback implements ConfirmCallback
	{
		@Override
		public void onCancel()
		{
			connection.clearLanguageUpdate();
			
			refreshPrompt();
		}

		@Override
		public void onConfirm()
		{
			// Hides the buttons while the language file is fetched; the language payload packet
			// later refreshes the prompt.
			showProgress(false);
			
			connection.requestLanguage();
		}
	}
		
	private final class DownloadCallback implements ConfirmCallback
	{
		@Override
		public void onCancel()
		{
			// Declining the download clears the same upgrade state as declining the execute
			// prompt.
			connection.clearUpgrade();
			
			refreshPrompt();
		}

		@Override
		public void onConfirm()
		{
			// The linear bar follows the download; the payload then brings up the execute prompt.
			showProgress(true);
			
			connection.requestUpgrade();
		}
	}
}
