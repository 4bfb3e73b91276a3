package com.quanolix.app.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;
import com.quanolix.app.activities.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;

import app.core.LanguageManager;
import app.relay.PointValue;
import app.relay.ProtocolReader;

import ui.ChoicePopup;

/** FormField implementation for DropPoint data point. */
public final class DropPoint extends FormField implements View.OnClickListener, ChoicePopup.ChoiceListener, TextWatcher, View.OnTouchListener {

    private final ArrayList<String> items = new ArrayList<>();
    private ArrayList<String> defaultItems;

    private final boolean multiSelect;
    private final boolean deletable;
    private final boolean persistEntries;
    private final boolean labelledItems;
    private int widthDp;

    /* mutable storage */
    private TextView valueView;
    private ChoicePopup dropDownPopup;
    private long lastTouchTime;
    private boolean arrowTouched;

    /** Constructor from relay stream. */
    public DropPoint(final Project project, final ProtocolReader reader) throws Exception {

        super(project, reader);

        // RECORD DropPoint
        //  multiSelect: bool                   Multiple selections allowed (since v23)
        //  deletable: bool                     User can delete items from list
        //  persistent: bool                    Items persist across sessions
        //  labelledItems: bool                 Items are labelled (since v6)
        //  width: int32                        Width of drop list control (since v19)
        //  items: LIST[string]                 List of items
        // END RECORD

        multiSelect = (project.version < 23) ? false : reader.readBoolean();
        deletable = reader.readBoolean();
        persistEntries = reader.readBoolean();
        labelledItems = (project.version < 6) ? false : reader.readBoolean();
        if (project.version < 19)
            widthDp = 0;
        else
            widthDp = reader.readInt();
        // Files older than apiLevel 21 store a smaller width, so it is scaled up, e.g. 40 becomes
        // 200.
        if (project.version < 21)
            widthDp *= 5;

        // Items keep stream order unless sorted below.
        for (int itemCount = reader.readCount(); itemCount > 0; itemCount--)
            items.add(reader.readByteString());

        // using a saved set of custom items?
        if (persistEntries) {
            // yes
            defaultItems = new ArrayList<>();
            defaultItems.addAll(items);

            // Saved entries live under "<|projectId|>.<|id|>.Count" and "<|projectId|>.<|id|>.1"
            // onwards, e.g. project -12 with id 7 gives "12.7.Count" and "12.7.1".
            SharedPreferences pref = Application.getInstance().getSharedPreferences("DropPoint", Context.MODE_PRIVATE);
            String baseName = Math.abs(project.getProjectId()) + "." + Math.abs(id) + ".";

            // Keys run from 1 to Count; a missing key or an entry already in the list is skipped,
            // so defaults appear only once.
            int entryCount = pref.getInt(baseName + "Count", 0);
            for (int i = 1; i <= entryCount; i++) {
                String item = pref.getString(baseName + i, null);
                if (item != null && !items.contains(item))
                    items.add(item);
            }
        }

        // explicitly sort drop-delete items
        if (deletable)
            Collections.sort(items);

        // add empty option?
        if (attributes.getBoolean("clear", false)) {
            // Only single-select lists get an empty option; a labelled list uses ";" so that both
            // its value and its label are empty.
            if (!multiSelect)
                items.add(0, labelledItems ? ";" : "");
        }
    }

    /** Update the value/text of the FormField entry box. */
    private void updateValueView() {

        // Labelled items have the form "value;label", and the view shows the label for the stored
        // value.
        String valueText = value.toString();
        if (valueText == null)
            valueText = "";

        if (labelledItems) {
            StringBuilder labels = multiSelect ? new StringBuilder() : null;
            for (String item : items) {
                String value = item;
                int at = item.indexOf(";");
                if (at >= 0)
                    value = item.substring(0, at).trim();

                // In multi-select the value is a list like "a; b; ", and each item's value must
                // appear followed by ";" at the start or after "; ". With items "a;Apple" and
                // "b;Banana" the view shows "Apple; Banana; ", in item order rather than value
                // order.
                if (labels != null) {
                    // multi-select
                    value += ";";
                    int found = 0;
                    while (true) {
                        found = valueText.indexOf(value, found);
                        if (found < 0)
                            break;

                        // check character preceding value we just found
                        // must be start of string, or preceded by a semicolon and a space
                        if (found == 0 || (found >= 2 && valueText.charAt(found - 1) == ' ' && valueText.charAt(found - 2) == ';')) {
                            labels.append(item.substring(at + 1).trim()).append("; ");
                            break;
                        }

                        // Skip past a match that is embedded in another value, e.g. "a;" inside
                        // "ba; ".
                        found += value.length();
                    }
                } else if (value.equalsIgnoreCase(valueText)) {
                    valueView.setText(item.substring(at + 1).trim());
                    break;
                }
            }
            if (labels != null)
                valueView.setText(labels);
        } else
            valueView.setText(valueText);

        // Keep the cursor at the end after the text is replaced.
        if (valueView instanceof EditText) {
            ((EditText)valueView).setSelection(((EditText)valueView).length());
        }

        // Re-query the open popup so its check marks follow the new value.
        if (dropDownPopup != null)
            dropDownPopup.refreshItems();
    }

    /* *** FormField event handlers *** */

    /** Set possibly modified value from project. */
    @Override
    public void setValue(final PointValue newValue) {
        // The view is redrawn only when the value actually changed and a view exists.
        if (applyValue(newValue)) {
            if (layout != null)
                updateValueView();
        }
    }

    /* *** ChoicePopup.ChoiceListener event handlers *** */

    /** Selected item to be inserted in list. */
    @Override
    public void onPopupItemChecked(ChoicePopup popup, int index, boolean check) {

        // Callbacks from a popup that is no longer the current one are ignored.
        if (dropDownPopup != popup)
            return;

        String selection = value.toString();
        if (selection == null)
            selection = "";

        String itemStr = items.get(index);

        if (labelledItems) {
            int at = itemStr.indexOf(";");
            if (at >= 0)
                itemStr = itemStr.substring(0, at).trim();
        }

        // Removing "a" from "a; b; " gives "b;", because the remainder is trimmed; appending "c"
        // to "a; b;" gives "a; b; c; ".
        if (multiSelect) {
            // multiple items may be selected from the drop list
            String item = itemStr + ";";
            int found = 0;
            while (true) {
                found = selection.indexOf(item, found);
                if (found < 0)
                    break;

                // check character preceding value we just found
                // must be start of string, or preceded by a semicolon and a space
                if (found == 0 || (found >= 2 && selection.charAt(found - 1) == ' ' && selection.charAt(found - 2) == ';')) {
                    // item found
                    if (!check) {
                        // item has been unchecked, remove item from string
                        setValueFromText(selection.substring(0, found) + selection.substring(found + item.length()).trim());
                    }
                    // Checking an item that is already present leaves the value unchanged.
                    return;
                } else
                    found += item.length();
            }

            if (check) {
                // multi-select item not found, append to list
                selection = selection.trim();
                if (selection.isEmpty())
                    selection = itemStr + "; ";
                else
                    selection += (selection.endsWith(";") ? " " : "; ") + itemStr + "; ";
                setValueFromText(selection);
            }
        } else {
            // Unchecking clears the value only when it currently equals this item, ignoring case.
            if (check)
                setValueFromText(itemStr);
            else if (selection.equalsIgnoreCase(itemStr))
                setValueFromText("");
        }
    }

    /** Choice popup was closed. */
    @Override
    public void onPopupDismissed(ChoicePopup popup) {
        if (dropDownPopup == popup)
            dropDownPopup = null;
    }

    /** True if item in list can be deleted. */
    public boolean isDeletable(ChoicePopup popup, int index) {

        if (valueView == null)
            return false;

        if (dropDownPopup != popup)
            return false;

        if (!deletable)
            return false;

        // defaultItems exists only for persistent lists, so only those lists allow deletion, and
        // only of entries not supplied by the stream.
        if (defaultItems == null)
            return false;

        String itemValue = items.get(index);
        return !defaultItems.contains(itemValue);
    }

    /** Number of items in list of choices. */
    @Override
    public int getPopupItemCount(ChoicePopup popup) { return (dropDownPopup == popup) ? items.size() : 0; }

    /** Retrieves description of item in choice list. */
    @Override
    public String getPopupItemText(ChoicePopup popup, int index) {

        // A stale popup gets null text and, from getPopupItemCount, zero items.
        if (dropDownPopup != popup)
            return null;

        String item = items.get(index);
        if (labelledItems) {
            int at = item.indexOf(";");
            if (at >= 0)
                item = item.substring(at + 1).trim();
        }

        return item;
    }

    /** Long press on a deletable item asks to delete it. */
    @Override
    public boolean onPopupItemLongClick(ChoicePopup popup, int index) {
        if (!isDeletable(popup, index))
            return false;
        requestDelete(popup, index);
        return true;
    }

    /** Checking is handled by onPopupItemChecked. */
    @Override
    public void onPopupItemClick(ChoicePopup popup, int index) {
    }

    /** Removes item from list of deletable choices. */
    public void requestDelete(ChoicePopup popup, int index) {

        if (valueView == null)
            return;

        if (dropDownPopup != popup)
            return;

        if (!deletable)
            return;

        if (defaultItems == null)
            return;

        String item = items.get(index);
        if (defaultItems.contains(item))
            return;

        // Deletion waits for the user to confirm in this dialog; DeleteItemListener performs it.
        MessageDialog dlg = new MessageDialog(valueView.getContext(), LanguageManager.translate("Point.DropList.ConfirmDeleteItemTitle"));
        dlg.setMessage(LanguageManager.format("Point.DropList.ConfirmDeleteItemMessage", item));
        dlg.setYesButton(LanguageManager.translate("System.Delete"), new DeleteItemListener(item));
        dlg.show();
    }

    /** True if index in list of choices should be marked as currently-selected. */
    @Override
    public boolean isPopupItemChecked(ChoicePopup popup, int index) {

        if (dropDownPopup != popup)
            return false;

        String selection = value.toString();
        if (selection == null)
            selection = "";

        String itemStr = items.get(index);

        if (labelledItems) {
            int at = itemStr.indexOf(";");
            if (at >= 0)
                itemStr = itemStr.substring(0, at).trim();
        }

        if (multiSelect) {
            // multiple items may be selected from the drop list
            String item = itemStr + ";";
            int found = 0;
            while (true) {
                found = selection.indexOf(item, found);
                if (found < 0)
                    break;

                // check character preceding value we just found
                // must be start of string, or preceded by a semicolon and a space
                if (found == 0 || (found >= 2 && selection.charAt(found - 1) == ' ' && selection.charAt(found - 2) == ';')) {
                    // item found
                    return true;
                } else
                    found += item.length();
            }
        } else {
            // only one item may be selected
            return itemStr.equalsIgnoreCase(selection);
        }

        return false;
    }

    /* *** internals *** */

    /** User deleted item from drop-down list. */
    private final class DeleteItemListener implements MessageDialog.ButtonListener {

        private final String item;

        /** Construct listener to delete specified item from drop down list. */
        public DeleteItemListener(String item) {
            this.item = item;
        }

        /* *** MessageDialog.ButtonListener event handlers *** */

        /** Button was pressed. */
        @Override
        public void onButtonClick(int buttonId) {
            // remove item from list
            items.remove(item);

            // save custom items to persistent storage
            SharedPreferences pref = Application.getInstance().getSharedPreferences("DropPoint", Context.MODE_PRIVATE);
            // The whole list, defaults included, is rewritten as entries 1..size. Count bounds
            // later reads, so entries with higher numbers are ignored.
            SharedPreferences.Editor editor = pref.edit();
            String baseName = Math.abs(project.getProjectId()) + "." + Math.abs(id) + ".";
            editor.putInt(baseName + "Count", items.size());
            for (int i = 0; i < items.size(); i++)
                editor.putString(baseName + (i + 1), items.get(i));

            editor.apply();

            // refresh displayed value
            setValueFromText("");
        }
    }

    /* *** View.OnClickListener event handlers *** */

    /** User clicked the appropriate controls on the view. */
    @Override
    public void onClick(View view) {
        scrollToView();

        if (project.readOnly)
            return;

        if (dropDownPopup != null) {
            // popup already showing
            return;
        }

        // do we have a deletable point?
        if (deletable) {
            // yes, was the widget touched just now outside the arrow area?
            long elapsedMs = SystemClock.elapsedRealtime() - lastTouchTime;
            // A tap on the EditText outside the arrow within 500 ms of a touch is left to text
            // editing rather than opening the list.
            if (elapsedMs < 500 && !arrowTouched) {
                // yes, ignore the click
                return;
            }
        }

        boolean needScroll;
        // Lists with more than 10 items get a scrolling popup.
        needScroll = items.size() > 10;

        dropDownPopup = new ChoicePopup(view.getContext(), text, this, multiSelect, deletable, needScroll);
        dropDownPopup.refreshItems();
        dropDownPopup.show();
    }

    /* *** TextWatcher event handlers *** */

    /** Value entered in edit text control. */
    @Override
    public void afterTextChanged(Editable s) {
        if (valueView == null)
            return;
        applyValue(PointValue.fromString(valueView.getText().toString()));
    }

    /** Ignore this event. */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /** Ignore this event. */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /* *** View.OnTouchListener event handlers *** */

    /** User touched the edit text field. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int)event.getX();
        int width = v.getWidth();
        lastTouchTime = SystemClock.elapsedRealtime();
        // The arrow zone is the rightmost 64 dp of the view. Returning false lets the normal click
        // and focus handling continue.
        arrowTouched = x > width - FormField.dpToPxInt(64);
        return false;
    }

    /* *** FormField par class overrides *** */

    /** Create view for form field. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View createView(final Context context) {
        // construct form field par (not compact if point width specified)
        super.buildView(context, widthDp > 0);

        // construct EditText to show current drop field value
        if (deletable) {
            // Deletable lists use an EditText so the user can type a new entry; other lists show a
            // clickable TextView.
            valueView = new EditText(context);
            valueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            valueView.setTransformationMethod(new SingleLineTransformationMethod());
            if (project.readOnly) {
                valueView.setBackgroundResource(R.drawable.edit_static);
                valueView.setKeyListener(null);
                valueView.setFocusable(false);
            } else
                valueView.setBackgroundResource(R.drawable.edit);
        }
        else {
            TextView clientView = new TextView(context);
            valueView = clientView;
            clientView.setBackgroundResource(project.readOnly ? R.drawable.edit_static : R.drawable.edit_click);
            clientView.setEllipsize(TextUtils.TruncateAt.END);
        }
        valueView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_view_arrow, 0);
        valueView.setTextColor(Color.BLACK);
        valueView.setTextSize(15);
        valueView.setLines(1);
        valueView.setMaxLines(1);

        // add edit text to form-field par
        if (widthDp > 0) {
            // layout field with constrained width
            int widthPx = FormField.dpToPxInt(widthDp);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = FormField.dpToPxInt(8);
            layout.addView(valueView, params);
        } else {
            // layout field to occupy all available space in form-field par
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(valueView, params);
        }

        // populate display with existing value
        updateValueView();

        // listen to user interaction?
        if (!project.readOnly) {
            valueView.setOnClickListener(this);
            if (deletable) {
                valueView.addTextChangedListener(this);
                valueView.setOnTouchListener(this);
            }
        }

        // return constructed view to caller
        return layout;
    }

    @Override
    public void clearViews() {
        super.clearViews();
        // With the popup reference cleared, callbacks from a popup that is still open are ignored.
        valueView = null;
        dropDownPopup = null;

        // save custom items to persistent storage
        if (persistEntries) {
            String val = value.toString();
            // A non-empty typed value that is not yet in the list is added as a custom entry, and
            // the list is re-sorted and saved.
            if (val != null && val.length() > 0 && !items.contains(val)) {
                items.add(val);
                Collections.sort(items);

                SharedPreferences pref = Application.getInstance().getSharedPreferences("DropPoint", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                String baseName = Math.abs(project.getProjectId()) + "." + Math.abs(id) + ".";
                editor.putInt(baseName + "Count", items.size());
                for (int i = 0; i < items.size(); i++)
                    editor.putString(baseName + (i + 1), items.get(i));

                editor.apply();
            }
        }
    }
}
