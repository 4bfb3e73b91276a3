/*
 * Records, stores and plays back a voice clip as the value of a form field. The buttons, and taps
 * on the time label, call startRecording, startPlayback, pausePlayback, resumePlayback and
 * stopMedia. These share the player, recorder and paused fields, and at most one of player and
 * recorder is set at a time, because each start path calls stopMedia first. When a recording is
 * stopped with saving enabled, the file is read into a PointValue and passed to setValue. Every
 * state change ends in updateViews, which reads the clip length from the stored bytes and shows or
 * hides each button. A one-second Handler tick keeps the time label current while media runs.
 */
package com.quanolix.app.project;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanolix.app.R;
import com.quanolix.app.activities.MessageDialog;
import com.quanolix.app.activities.SessionActivity;

import app.core.LanguageManager;
import app.relay.PointValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * A form field that records and plays back a voice clip.
 */
public final class VoicePoint
extends FormField
implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaRecorder.OnErrorListener, Handler.Callback {

	// Boxes to descend into to reach the movie header of the .m4a file
	private static final int[] boxTypes = {
		0x6D6F6F76, // moov
		0x6D766864, // mvhd
	};

	/**
	 * Built in createView and set to null in clearViews; each user checks for null because the
	 * field can outlive its views.
	 */
	private EditText timeField;
	private ImageView recordButton, playButton, pauseButton, stopButton, clearButton;
	private MediaPlayer player;
	private MediaRecorder recorder;
	/**
	 * Scratch file in the app cache directory: the recorder writes here, and playback uses it
	 * before API 23.
	 */
	private File clipFile;
	private boolean paused;
	/**
	 * Elapsed-realtime mark of when recording last started or resumed; recordedMillis holds the
	 * time from earlier stretches, so the shown time is their sum.
	 */
	private long recordStartTime;
	private long recordedMillis;
	/**
	 * Exists only while media runs; stopMedia removes its pending message 1 and clears it.
	 */
	private Handler timerHandler;
	private final boolean canRecord;
	private final boolean canPlay;
	private final boolean canClear;

	public VoicePoint (CustomPoint point) {
		super(point);

		// Each flag is on when bit 0x2 of its setting is set; the default 0x3 has that bit, so a
		// missing setting enables the feature.
		canRecord = (point.getInt("CanRecord", 0x3) & 0x2) != 0;
		canPlay = (point.getInt("CanPlay", 0x3) & 0x2) != 0;
		canClear = (point.getInt("CanClear", 0x3) & 0x2) != 0;
	}

	/**
	 * Stops without saving, so a recording in progress is discarded before the user is asked to
	 * delete the stored clip.
	 */
	private void confirmClear() {
		// Stop any current activity
		stopMedia(false);

		// Only a file value has a clip to delete; nothing to confirm otherwise.
		if (value.getFileName() == null) {
			return;
		}

		// Create dialog
		SessionActivity context = (SessionActivity)layout.getContext();
		MessageDialog dialog = new MessageDialog(context, text, LanguageManager.translate("Point.Voice.ConfirmClear"));
		dialog.setYesButton(LanguageManager.translate("System.Delete"), new MessageDialog.ButtonListener() {
			@Override
			public void onButtonClick(int button) {
				// Clear value
				setValue(new PointValue());
			}
		});
		dialog.withDefaultCancel();

		// Show dialog
		dialog.show();
	}

	/**
	 * Pauses whichever of player or recorder is active. The player is checked first.
	 */
	private void pausePlayback() {
		if (paused) {
			return;
		}

		MediaPlayer playerLocal = player;
		if (playerLocal != null) {
			// Pause playing
			paused = true;

			playerLocal.pause();
		} else {
			if (recorder == null) {
				return;
			}
			// MediaRecorder.pause needs API 24, so older devices cannot pause a recording.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return;
			}

			// Pause recording
			recordedMillis += SystemClock.elapsedRealtime() - recordStartTime;
			paused = true;

			recorder.pause();
		}

		updateViews();
	}

	/**
	 * Stops any recording with saving on, so starting playback mid-recording keeps the new clip
	 * first.
	 */
	private void startPlayback() {
		if (paused) {
			resumePlayback();
			return;
		}

		stopMedia(true);

		PointValue v = value;
		if (v == null) {
			return;
		}

		if (v.getFileName() == null) {
			return;
		}

		byte[] data = v.getBytes();
		if (data == null) {
			return;
		}

		// Skip the header and the embedded file name
		int dataPos = 0;
		int dataSize = data.length;
		if (dataSize < 12) {
			return;
		}
		int nameLength = (data[(dataPos + 8) + 0] & 0xFF) | ((data[(dataPos + 8) + 1] & 0xFF) << 8) | ((data[(dataPos + 8) + 2] & 0xFF) << 16) | ((data[(dataPos + 8) + 3] & 0xFF) << 24);
		if (nameLength < 0) {
			return;
		}
		// Rejects negative or oversized lengths so the offset never passes the array end. With 5,
		// the audio starts at 12 + 10 = 22.
		if (nameLength > (dataSize - 12) / 2) {
			return;
		}

		int offset = 12 + nameLength * 2;
		dataPos += offset;
		dataSize -= offset;

		FileOutputStream out = null;
		try {
			MediaPlayer pl = player = new MediaPlayer();
			// From API 23 the player reads the bytes in memory through ByteArrayMediaDataSource;
			// older versions need a real file, so the audio is written to clipFile first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				pl.setDataSource(new ByteArrayMediaDataSource(data, dataPos, dataSize));
			} else {
				if (clipFile.exists()) {
					clipFile.delete();
				}
				out = new FileOutputStream(clipFile);
				out.write(data, dataPos, dataSize);
				out.close();
				out = null;
				pl.setDataSource(clipFile.getAbsolutePath());
			}
			pl.setOnCompletionListener(this);
			pl.prepare();
			pl.start();
		} catch (Exception ex) {
			// Releases a half-built player and removes the temp file so the field stays idle, then
			// shows the error.
			MediaPlayer playerLocal = player;
			if (playerLocal != null) {
				try {
					playerLocal.release();
				} catch (Throwable ignored) {
				}
				player = null;
			}
			if (out != null) {
				try {
					out.close();
				} catch (Throwable ignored) {
				}
			}
			if (clipFile.exists()) {
				clipFile.delete();
			}
			MessageDialog.showException((SessionActivity)layout.getContext(), text, ex);
			return;
		}

		// Use a timer to update the time display
		timerHandler = new Handler(this);
		timerHandler.sendEmptyMessageDelayed(1, 1000);

		updateViews();
	}

	/**
	 * A paused session is resumed rather than restarted. Otherwise any playback is stopped and any
	 * running recording is discarded.
	 */
	private void startRecording() {
		if (paused) {
			resumePlayback();
			return;
		}

		stopMedia(false);

		// Try to grab the record permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Activity context = (SessionActivity)layout.getContext();
			if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				context.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
				return;
			}
		}

		// Try to record
		try {
			if (clipFile.exists()) {
				clipFile.delete();
			}

			// Mono AAC in an MPEG-4 container at 24000 Hz and 35000 bit/s, written to clipFile.
			MediaRecorder rec = recorder = new MediaRecorder();
			rec.setOnErrorListener(this);
			rec.setAudioSource(MediaRecorder.AudioSource.MIC);
			rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			rec.setAudioChannels(1);
			rec.setAudioSamplingRate(24000);
			rec.setAudioEncodingBitRate(35000);
			rec.setOutputFile(clipFile.getAbsolutePath());

			rec.prepare();
			rec.start();
		} catch (Exception ex) {
			MediaRecorder rec = recorder;
			if (rec != null) {
				try {
					rec.release();
				} catch (Throwable ignored) {
				}
				recorder = null;
			}
			if (clipFile.exists()) {
				clipFile.delete();
			}
			MessageDialog.showException((SessionActivity)layout.getContext(), text, ex);
			return;
		}

		// Use a timer to update the time display
		recordStartTime = SystemClock.elapsedRealtime();
		recordedMillis = 0;
		timerHandler = new Handler(this);
		timerHandler.sendEmptyMessageDelayed(1, 1000);

		updateViews();
	}

	/**
	 * Mirrors pausePlayback: resumes the player if set, else the recorder on API 24 and up,
	 * restarting the stretch clock.
	 */
	private void resumePlayback() {
		if (!paused) {
			return;
		}

		MediaPlayer playerLocal = player;
		if (playerLocal != null) {
			// Resume playing
			paused = false;

			playerLocal.start();
		} else {
			if (recorder == null) {
				return;
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return;
			}

			// Resume recording
			recordStartTime = SystemClock.elapsedRealtime();
			paused = false;

			recorder.resume();
		}

		updateViews();
	}

	@SuppressLint("DefaultLocale")
	private void stopMedia(boolean saveOnRecord) {
		paused = false;

		// Remove the 1s timeout
		Handler th = timerHandler;
		if (th != null) {
			th.removeMessages(1);
			timerHandler = null;
		}

		// Kill the current player
		MediaPlayer playerLocal = player;
		if (playerLocal != null) {
			// Fields are cleared before stop and release, so listener callbacks during teardown no
			// longer match.
			player = null;
			try {
				playerLocal.stop();
			} catch (Throwable ignored) {
			}
			try {
				playerLocal.release();
			} catch (Throwable ignored) {
			}
		} else {
			// Stop recording
			MediaRecorder r = recorder;
			if (r == null) {
				return;
			}
			recorder = null;
			try {
				r.stop();
			} catch (Throwable ignored) {
			}
			try {
				r.release();
			} catch (Throwable ignored) {
			}

			// Emit new clip
			PointValue v = null;
			if (saveOnRecord) {
				FileInputStream inp = null;
				try {
					// Reads the whole file in one call; a short read counts as a failure, and the
					// clip is then dropped with no value set.
					byte[] data = new byte[(int)clipFile.length()];
					inp = new FileInputStream(clipFile);
					if (inp.read(data) != data.length) {
						throw new IOException("Truncated");
					}
					inp.close();
					inp = null;

					// Emit value
					Calendar cal = Calendar.getInstance();
					// Names the clip from local time as year-month-day_hour-minute-second.m4a;
					// Calendar months start at 0, hence the + 1.
					String name = String.format("%4d-%02d-%02d_%02d-%02d-%02d.m4a",
						Integer.valueOf(cal.get(Calendar.YEAR)),
						Integer.valueOf(cal.get(Calendar.MONTH) + 1),
						Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)),
						Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)),
						Integer.valueOf(cal.get(Calendar.MINUTE)),
						Integer.valueOf(cal.get(Calendar.SECOND))
					);
					v = PointValue.fromBytes(name, data);
				} catch (Exception ex) {
					// Handled below
				}
				if (inp != null) {
					try {
						inp.close();
					} catch (Exception ex) {
						// Ignore exception
					}
				}
			}
			// The temp file is always removed, whether the clip was saved or not.
			if (clipFile.exists()) {
				clipFile.delete();
			}
			if (null != v) {
				// setValue refreshes the views itself when a layout exists, so the update below is
				// skipped.
				setValue(v);
				return;
			}
		}

		// Update text
		updateViews();
	}

	/**
	 * Returns the stored clip's length in whole seconds, or -1 when there is no file value or the
	 * MPEG-4 data cannot be parsed.
	 */
	private int computeClipSeconds() {
		// Check if a value exists
		PointValue v = value;
		if (v == null) {
			return -1;
		}

		// Make sure the value is a file
		if (v.getFileName() == null) {
			return -1;
		}

		// Skip the header and the embedded file name
		byte[] data = v.getBytes();
		if (data == null) {
			return -1;
		}
		int dataPos = 0, dataSize = data.length;
		if (dataSize < 12) {
			return -1;
		}
		int nameLength = (data[(dataPos + 8) + 0] & 0xFF) | ((data[(dataPos + 8) + 1] & 0xFF) << 8) | ((data[(dataPos + 8) + 2] & 0xFF) << 16) | ((data[(dataPos + 8) + 3] & 0xFF) << 24);
		if (nameLength < 0) {
			return -1;
		}
		if (nameLength > (dataSize - 12) / 2) {
			return -1;
		}
		int offset = 12 + nameLength * 2;
		dataPos += offset;
		dataSize -= offset;

		// Walk the .m4a boxes down to the movie header
		int boxIndex = 0;
		int size;
		// Scans sibling boxes for moov, then steps into it and scans for mvhd. A non-matching box
		// is skipped by its size; a match narrows dataSize to the box body.
		while (boxIndex < 2) {
			if (dataSize < 8) {
				return -1;
			}
			// Box size and type are big-endian, unlike the little-endian name length above.
			size = ((data[(dataPos + 0) + 3] & 0xFF) | ((data[(dataPos + 0) + 2] & 0xFF) << 8) | ((data[(dataPos + 0) + 1] & 0xFF) << 16) | ((data[(dataPos + 0) + 0] & 0xFF) << 24));
			int type = ((data[(dataPos + 4) + 3] & 0xFF) | ((data[(dataPos + 4) + 2] & 0xFF) << 8) | ((data[(dataPos + 4) + 1] & 0xFF) << 16) | ((data[(dataPos + 4) + 0] & 0xFF) << 24));

			offset = 8;
			// Size 0 means the box runs to the end of the current range; size 1 means a 64-bit
			// size follows the type, accepted only when the high word is 0.
			if (size == 0) {
				// Box extends to the end of the data
				size = dataSize;
			} else if (1 == size) {
				// 64 bit box size
				if (dataSize < 16) {
					return -1;
				}
				int sizeHigh = ((data[(dataPos + 8) + 3] & 0xFF) | ((data[(dataPos + 8) + 2] & 0xFF) << 8) | ((data[(dataPos + 8) + 1] & 0xFF) << 16) | ((data[(dataPos + 8) + 0] & 0xFF) << 24));
				size = ((data[(dataPos + 12) + 3] & 0xFF) | ((data[(dataPos + 12) + 2] & 0xFF) << 8) | ((data[(dataPos + 12) + 1] & 0xFF) << 16) | ((data[(dataPos + 12) + 0] & 0xFF) << 24));
				if (sizeHigh != 0) {
					return -1;
				}
				offset = 16;
			}
			// A size smaller than its own header, or larger than what is left, ends the parse and
			// avoids looping or reading past the data.
			if (size < offset) {
				return -1;
			}
			if (dataSize < size) {
				return -1;
			}
			if (type == boxTypes[boxIndex]) {
				dataPos += offset;
				boxIndex++;
				dataSize = size - offset;
				continue;
			}
			dataPos += size;
			dataSize -= size;
		}

		long duration = 0;
		int timeScale;

		// Check if this is a header with 64 bit times
		if (dataSize >= 0x70) {
			timeScale = ((data[(dataPos + 20 + 3)] & 0xFF) | ((data[(dataPos + 20 + 2)] & 0xFF) << 8) | ((data[(dataPos + 20 + 1)] & 0xFF) << 16) | ((data[(dataPos + 20 + 0)] & 0xFF) << 24));
			for (int i = 0; i < 8; i++) {
				duration = (duration << 8) | (data[(dataPos + 24) + i] & 0xFFL);
			}
		} else {
			if (dataSize < 20) {
				return -1;
			}

			timeScale = ((data[(dataPos + 12 + 3)] & 0xFF) | ((data[(dataPos + 12 + 2)] & 0xFF) << 8) | ((data[(dataPos + 12 + 1)] & 0xFF) << 16) | ((data[(dataPos + 12 + 0)] & 0xFF) << 24));
			duration = ((data[(dataPos + 16 + 3)] & 0xFF) | ((data[(dataPos + 16 + 2)] & 0xFF) << 8) | ((data[(dataPos + 16 + 1)] & 0xFF) << 16) | ((data[(dataPos + 16 + 0)] & 0xFF) << 24));
		}
		if (timeScale == 0) {
			return -1;
		}

		// Convert the duration from time units to seconds
		return (int)((duration + timeScale - 1) / timeScale);
	}

	/**
	 * Shows live progress while media runs, else the clip length or the empty text, then shows
	 * only the buttons that apply now.
	 */
	private void updateViews() {
		int clipSeconds = computeClipSeconds();
		boolean hasClip = clipSeconds >= 0;

		// Update time label
		EditText tview = timeField;
		if (tview != null) {
			String text;

			MediaPlayer playerLocal = player;
			if (playerLocal != null) {
				// Player position is in milliseconds. For example, 125000 ms shows as 2 minutes 5
				// seconds.
				int seconds = playerLocal.getCurrentPosition() / 1000;

				tview = timeField;
				text = String.format(LanguageManager.translate(!paused ? "Point.Voice.TimePlaying" : "Point.Voice.TimePaused"), seconds / 60, seconds % 60);
			} else if (recorder != null) {
				long elapsed = recordedMillis;
				// While paused only the stored total counts, so the shown time stops moving.
				if (!paused) {
					elapsed += SystemClock.elapsedRealtime() - recordStartTime;
				}
				int seconds = (int)(elapsed / 1000);

				tview = timeField;
				text = String.format(LanguageManager.translate(!paused ? "Point.Voice.TimeRecording" : "Point.Voice.TimePaused"), seconds / 60, seconds % 60);
			} else if (hasClip) {
				// Show length of clip
				if (clipSeconds >= 60) {
					text = String.format(LanguageManager.translate("Point.Voice.ClipMinutes"), clipSeconds / 60, clipSeconds % 60);
				} else {
					text = String.format(LanguageManager.translate("Point.Voice.ClipSeconds"), clipSeconds);
				}
			} else {
				text = LanguageManager.translate("Point.Voice.Empty");
			}

			tview.setText(text);
		}

		// Update buttons
		ImageView v = recordButton;
		if (v != null) {
			// Recording is offered only when no clip is stored, or to resume a paused recording.
			v.setEnabled(!hasClip && (recorder == null || paused));
			v = recordButton;
			v.setVisibility(v.isEnabled() ? View.VISIBLE : View.GONE);
		}

		v = playButton;
		if (v != null) {
			v.setEnabled(hasClip && (player == null || paused));
			v = playButton;
			v.setVisibility(v.isEnabled() ? View.VISIBLE : View.GONE);
		}

		v = pauseButton;
		if (v != null) {
			// Pause is shown while media runs and not paused; a recording on an API below 24
			// cannot pause.
			v.setEnabled((player != null || (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) && !paused);
			v = pauseButton;
			v.setVisibility(v.isEnabled() ? View.VISIBLE : View.GONE);
		}

		v = stopButton;
		if (v != null) {
			v.setEnabled(player != null || recorder != null);
			v = stopButton;
			v.setVisibility(v.isEnabled() ? View.VISIBLE : View.GONE);
		}

		v = clearButton;
		if (v != null) {
			v.setEnabled(hasClip && player == null && recorder == null);
			v = clearButton;
			v.setVisibility(v.isEnabled() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setValue (PointValue v) {
		// Views are refreshed only when applyValue reports a change and a view exists.
		if (applyValue(v) && layout != null) {
			updateViews();
		}
	}

	/**
	 * Re-arms the one-second tick while media is active, then refreshes the label. Returning false
	 * lets the Handler treat the message as not consumed.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (timeField != null) {
			Handler th = timerHandler;
			if (th != null && (player != null || recorder != null)) {
				th.removeMessages(1);
				timerHandler.sendEmptyMessageDelayed(1, 1000);
			}

			// Update time display
			updateViews();
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		scrollToView();
		hideKeyboard();

		// The time label is a single tap target: it resumes if paused, else stops, else plays,
		// else records, using the first of these whose button is enabled.
		if (v == timeField) {
			// Try to resume
			if (paused) {
				resumePlayback();
				return;
			}

			// Try to stop
			ImageView v2 = stopButton;
			if (v2 != null && v2.isEnabled()) {
				stopMedia(true);
				return;
			}

			// Try to play
			v2 = playButton;
			if (v2 != null && v2.isEnabled()) {
				startPlayback();
				return;
			}

			// Start recording
			v2 = recordButton;
			if (v2 != null && v2.isEnabled()) {
				startRecording();
				return;
			}
			return;
		}

		if (v == recordButton) {
			startRecording();
			return;
		}

		if (v == playButton) {
			startPlayback();
			return;
		}

		if (v == pauseButton) {
			pausePlayback();
			return;
		}

		if (v == stopButton) {
			stopMedia(true);
			return;
		}

		if (v == clearButton) {
			confirmClear();
			return;
		}
	}

	/**
	 * Checks that the callback is for the current player; stopping it resets the state and views.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (player == mp) {
			stopMedia(false);
		}
	}

	/**
	 * On a recorder error the part recorded so far is kept as the new value.
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		if (mr == recorder) {
			stopMedia(true);
		}
	}

	@Override
	public View createView (Context context) {
		super.createView(context);
		// The same cache file name is reused by every use of this field.
		clipFile = new File(context.getCacheDir(), "voice.m4a");

		// Display time
		LinearLayout buttons = new LinearLayout(context);
		timeField = new EditText(context);
		timeField.setBackgroundResource(R.drawable.edit_click);
		timeField.setInputType(InputType.TYPE_CLASS_TEXT);
		timeField.setTransformationMethod(new SingleLineTransformationMethod());
		timeField.setKeyListener(null);
		timeField.setCursorVisible(false);
		timeField.setFocusable(false);
		timeField.setMaxLines(1);
		timeField.setLines(1);
		timeField.setGravity(Gravity.CENTER);
		timeField.setOnClickListener(this);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.weight = 1;
		buttons.addView(timeField, lp1);

		// Add buttons for adding/updating the clip
		lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.gravity = Gravity.CENTER_VERTICAL;
		lp1.leftMargin = FormField.dpToPxInt(3);
		// Recording and clearing are hidden when the registry is read-only.
		if (canRecord && !PointRegistry.readOnly) {
			ImageView iv = recordButton = new ImageView(context);
			iv.setBackgroundResource(R.drawable.circle_button);
			iv.setImageResource(R.drawable.record);
			iv.setOnClickListener(this);
			buttons.addView(iv, lp1);
		}
		if (canPlay) {
			ImageView iv = playButton = new ImageView(context);
			iv.setBackgroundResource(R.drawable.circle_button);
			iv.setImageResource(R.drawable.play);
			iv.setOnClickListener(this);
			buttons.addView(iv, lp1);
		}
		// Pause and stop are added only when there is something to play or record.
		if (recordButton != null || playButton != null) {
			ImageView iv = pauseButton = new ImageView(context);
			iv.setBackgroundResource(R.drawable.circle_button);
			iv.setImageResource(R.drawable.pause);
			iv.setOnClickListener(this);
			buttons.addView(iv, lp1);
			iv = stopButton = new ImageView(context);
			iv.setBackgroundResource(R.drawable.circle_button);
			iv.setImageResource(R.drawable.stop);
			iv.setOnClickListener(this);
			buttons.addView(iv, lp1);
		}
		if (canClear && !PointRegistry.readOnly) {
			ImageView iv = clearButton = new ImageView(context);
			iv.setBackgroundResource(R.drawable.circle_button);
			iv.setImageResource(R.drawable.close);
			iv.setOnClickListener(this);
			buttons.addView(iv, lp1);
		}
		layout.addView(buttons);

		updateViews();

		return layout;
	}

	@Override
	public void clearViews () {
		// Saves any running recording before the views are dropped; setValue still sees the old
		// views here.
		stopMedia(true);

		timeField = null;
		recordButton = null;
		playButton = null;
		pauseButton = null;
		stopButton = null;
		clearButton = null;

		super.clearViews();
	}

	/**
	 * Gives MediaPlayer a read-only window of length bytes starting at offset in a byte array.
	 */
	private static final class ByteArrayMediaDataSource
	extends MediaDataSource {

		private final byte[] data;
		private final int offset, length;

		public ByteArrayMediaDataSource(byte[] data, int offset, int length) {
			this.data = data;
			this.offset = offset;
			this.length = length;
		}

		@Override
		public void close() {
			// Do nothing
		}

		@Override
		public long getSize() {
			return length;
		}

		@Override
		public int readAt(long position, byte[] buffer, int off, int len)
		throws IOException {
			if (position < 0) {
				throw new IOException("Negative position");
			}
			// At or past the end it returns -1; otherwise a read is clipped. With length 100,
			// position 90 and len 32, 10 bytes are copied.
			if (position >= length) {
				return -1;
			}
			long remaining = length - position;
			if (len > remaining) {
				len = (int)remaining;
			}
			int p = (int)position;
			System.arraycopy(data, offset + p, buffer, off, len);
			return len;
		}

	}

}
