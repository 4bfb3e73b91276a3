/*
 * A form field that sends a named set of field values over the relay data channel and applies
 * matching incoming sets to the project's fields. The constructor reads its settings from a
 * ProtocolReader, and updateButton derives the button's label and style from the current value and
 * the send and receive flags. onClick collects the configured fields into a map keyed by field
 * name and sends it. onPacket filters data-channel packets by file name, revision, telegram name
 * and an optional GUID before writing each received value into the field of the same name. The
 * relay listener is added in resetVisibility and removed in onFinish.
 */
package com.quanolix.app.project;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.quanolix.app.R;
import com.quanolix.app.activities.MessageDialog;

import java.util.HashMap;
import java.util.Map;

import app.core.LanguageManager;
import app.core.StringCache;
import app.relay.MessageType;
import app.relay.PointValue;
import app.relay.ProtocolReader;
import app.relay.RelayClient;

public final class TelegramPoint extends FormField implements View.OnClickListener, RelayClient.Listener {
	
	private final String[] fieldNames;
	private final String telegramName, guidField;
	private final boolean showAlerts, canSend, canReceive;
	
	private Button sendButton;

	/**
	 * Settings are read in a fixed order that must match how the project data was written.
	 */
	public TelegramPoint(Project project, ProtocolReader reader) throws Exception {
		super(project, reader);
		
		telegramName = reader.readByteString();
		showAlerts = reader.readBoolean();
		canSend = reader.readBoolean();
		canReceive = reader.readBoolean();
		// Empty means no GUID check, "(GUID)" compares against the session id, and any other text
		// names a field whose value must match.
		guidField = reader.readByteString();
		
		fieldNames = new String[reader.readCount()];
		for (int i = 0; i < fieldNames.length; ++i) {
			fieldNames[i] = reader.readByteString();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void updateButton() {
		String s = value.toString();
		
		// The value holds the last sent or received status text, so non-empty text switches the
		// button to its "again" wording.
		boolean hasText = (s != null && s.length() > 0);
		int backgroundResource = R.drawable.large_button;
		int textColor = Color.argb(0xFF, 0x40, 0x40, 0x40);

		// Sending takes precedence over receiving when both are allowed; read-only projects always
		// show the disabled label.
		if (canSend && !project.readOnly) {
			if (hasText) {
				s = LanguageManager.translate("Point.Telegram.TapToSendAgain");
				backgroundResource = R.drawable.large_button_telegram;
			} else {
				s = LanguageManager.translate("Point.Telegram.TapToSendLong");
			}
		} else if (canReceive && !project.readOnly) {
			if (hasText) {
				s = LanguageManager.translate("Point.Telegram.WaitingAgain");
				backgroundResource = R.drawable.large_button_telegram;
			} else {
				s = LanguageManager.translate("Point.Telegram.WaitingLong");
			}
		} else {
			textColor = Color.argb(0xFF, 0xA0, 0xA0, 0xA0);
			s = LanguageManager.translate("Point.Telegram.Disabled");
		}
		sendButton.setBackgroundResource(backgroundResource);
		sendButton.setTextColor(textColor);
		sendButton.setText(s);
	}
	
	@Override
	public void setValue(PointValue v) {
		if (!applyValue(v)) return;
		if (sendButton != null) {
			updateButton();
		}
	}
	
	@Override
	public void resetVisibility() {
		super.resetVisibility();
		
		// When peekInstance returns null, no listener is registered here.
		RelayClient client = RelayClient.peekInstance();
		if (client != null) {
			client.addListener(this);
		}
	}
	
	@Override
	public void onProgress(RelayClient client, int percentage) {
	}
	
	@SuppressWarnings({"unused", "deprecation"})
	@Override
	public boolean onPacket(RelayClient client, MessageType type, ProtocolReader r) throws Exception {
		// The file name and revision are read in packet order; any mismatch rejects the packet
		// with false.
		if (type != MessageType.S2C_DATA_CHANNEL) return false;
		if (!project.getFileName().equals(r.readString())) return false;
		if (project.getRevision() != r.readInt()) return false;
		if (!canReceive) return false;
		if (project.session == null) return false;
		if (project.readOnly) return false;
		
		// One byte string is read and discarded to reach the count.
		r.readByteString();
		int count = r.readCount();
		HashMap<String, PointValue> values = new HashMap<String, PointValue>();
		for (int i = count; i > 0; --i) {
			String name = r.readByteString();
			PointValue value = r.readValue();
			values.put(StringCache.intern(name), value);
		}
		
		PointValue telegramNameValue = values.get("telegramname");
		// Packets for other telegram names are rejected.
		if (telegramNameValue == null) return false;
		if (!telegramName.equals(telegramNameValue.toString())) return false;

		if (guidField.length() > 0) {
			if (guidField.equals("(GUID)")) {
				PointValue guidValue = values.get("guid");
				// A GUID mismatch returns true without applying any value.
				if (guidValue == null) return true;
				if (!project.session.sessionId.toString().equalsIgnoreCase(guidValue.toString())) return true;
			} else {
				PointValue guidValue = values.get(StringCache.intern(guidField));
				if (guidValue == null) return true;
				FormField guidPoint = project.getItem(guidField);
				if (guidPoint == null) return true;
				// Null local or received values count as empty strings, so two missing GUIDs
				// match; the comparison ignores case.
				String localGuid = (guidPoint.value != null ? guidPoint.value.toString() : null);
				if (localGuid == null) localGuid = "";
				String receivedGuid = guidValue.toString();
				if (receivedGuid == null) receivedGuid = "";
				if (!localGuid.equalsIgnoreCase(receivedGuid)) return true;
			}
		}
		
		// Every received entry, including "telegramname" and "guid", is applied to a field with
		// that name; names with no field are skipped and null values become empty PointValues.
		for (Map.Entry<String, PointValue> entry : values.entrySet()) {
			String key = entry.getKey(); 

			FormField field = project.getItem(key);
			if (field == null) continue;
			
			PointValue pv = entry.getValue();
			if (pv == null) pv = new PointValue();
			field.setValue(pv);
		}
		// Setting the status text after the fields updates this field's value, which redraws the
		// button.
		setValueFromText(LanguageManager.translate("Point.Telegram.TelegramReceivedValue"));
		// The alert appears only while the view exists.
		if (showAlerts && sendButton != null) {
			MessageDialog.showMessage(layout.getContext(), LanguageManager.translate("Point.Telegram.AlertTitle"), LanguageManager.translate("Point.Telegram.Received"));
		}
		return true;
	}
	
	@Override
	public void onStateChanged(RelayClient client) {
	}
	
	@Override
	public void onError(RelayClient client, String message) {
	}

	@Override
	public void onClick(View v) {
		scrollToView();
		hideKeyboard();
		if (v == null) return;
		if (layout == null) return;
		if (sendButton == null) return;

		RelayClient client = RelayClient.getInstance(v.getContext());
		// Without a connection it starts a reconnect (unless one is under way), ignores any
		// failure and shows an error; nothing is queued, so the user must tap again.
		if (!client.isConnected()) {
			if (!client.isConnecting()) {
				try {
					client.reconnect();
				} catch (Exception x) {}
			}
			MessageDialog.showError(layout.getContext(), LanguageManager.translate("Point.Telegram.AlertTitle"), LanguageManager.translate("Point.Telegram.NotConnectedMessage"));
			return;
		}
		
		HashMap<String, PointValue> values = new HashMap<String, PointValue>();
		// The receiver's onPacket matches on this key.
		values.put("telegramname", PointValue.fromString(telegramName));
		
		for (String fieldName : fieldNames) {
			// "(GUID)" sends the session id under "guid", matching the receiver's "(GUID)" mode;
			// missing fields and null values are left out.
			if (fieldName.equals("(GUID)")) {
				if (project.session != null) {
					values.put("guid", PointValue.fromString(project.session.sessionId.toString()));
				}
			} else {
				FormField field = project.getItem(fieldName);
				if (field == null) continue;
				if (field.value == null) continue;
				values.put(StringCache.intern(fieldName), field.value);
			}
		}
		
		client.sendDataChannel(project, values);
		setValueFromText(LanguageManager.translate("Point.Telegram.TelegramSentValue"));
		
		if (showAlerts) {
			MessageDialog.showMessage(layout.getContext(), LanguageManager.translate("Point.Telegram.AlertTitle"), LanguageManager.translate("Point.Telegram.Sent"));
		}
	}
	
	@Override
	public View createView(Context context) {
		super.createView(context);
		
		sendButton = new Button(context);
		sendButton.setBackgroundResource(R.drawable.large_button);
		sendButton.setAllCaps(false);
		// Only sending fields get the listener, so receive-only buttons never reach onClick.
		if (canSend && !project.readOnly) {
			sendButton.setOnClickListener(this);
		} else {
			sendButton.setEnabled(false);
		}
		layout.addView(sendButton);
		
		updateButton();
		
		return layout;
	}
	
	@Override
	public void clearViews() {
		// With sendButton null, setValue skips the redraw and onPacket shows no alert.
		sendButton = null;
		super.clearViews();
	}
	
	@Override
	public void onFinish() {
		// Removes the listener added in resetVisibility.
		RelayClient client = RelayClient.peekInstance();
		if (client != null) {
			client.removeListener(this);
		}
		super.onFinish();
	}
}
