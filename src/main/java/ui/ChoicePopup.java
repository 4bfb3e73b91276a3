/*
 * Shows a ListView in a Dialog whose items, texts and check marks all come from the
 * ChoiceListener; the popup keeps no item state of its own. refreshItems rebuilds the adapter and
 * then refreshChecks copies the listener's checks onto the list. A tap reports the new check state
 * and then the click; a multiple-choice popup re-reads the checks and stays open, a single-choice
 * one closes, and every dismissal reaches onPopupDismissed.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Dialog listing checkable items (single or multiple choice) supplied by a ChoiceListener. */
public final class ChoicePopup extends Dialog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener {

    public interface ChoiceListener {
        void onPopupItemChecked(ChoicePopup sender, int index, boolean checked);
        boolean isPopupItemChecked(ChoicePopup sender, int index);
        void onPopupDismissed(ChoicePopup sender);
        int getPopupItemCount(ChoicePopup sender);
        String getPopupItemText(ChoicePopup sender, int index);
        /** Long press on an item of a deletable popup; true if it was handled. */
        boolean onPopupItemLongClick(ChoicePopup sender, int index);
        void onPopupItemClick(ChoicePopup sender, int index);
    }

    private final ChoiceListener listener;
    private final boolean multi;
    private final ListView list;
    private final ArrayAdapter<String> adapter;

    public ChoicePopup(Context context, String title, ChoiceListener listener, boolean multi, boolean deletable, boolean scroll) {
        super(context);
        this.listener = listener;
        this.multi = multi;
        // The no-title feature has to be requested before setContentView, which runs later in this
        // constructor.
        if (TextUtils.isEmpty(title))
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        else
            setTitle(title);
        list = new ListView(context);
        list.setId(android.R.id.list);
        list.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        // The row layout matches the choice mode, so each row shows a check box or a radio mark.
        adapter = new ArrayAdapter<String>(context, multi ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice);
        list.setAdapter(adapter);
        // Long lists get the fast-scroll thumb.
        list.setFastScrollEnabled(scroll);
        list.setOnItemClickListener(this);
        // Long presses are listened to only in deletable popups.
        if (deletable)
            list.setOnItemLongClickListener(this);
        setContentView(list);
        setOnDismissListener(this);
    }

    /** Re-reads the items and their check marks from the listener. */
    public void refreshItems() {
        adapter.clear();
        // The listener must answer getPopupItemText and isPopupItemChecked for every index below
        // the count it gives here.
        int count = listener.getPopupItemCount(this);
        for (int i = 0; i < count; i++)
            adapter.add(listener.getPopupItemText(this, i));
        refreshChecks();
    }

    /** Re-reads the check marks from the listener. */
    public void refreshChecks() {
        // Clearing first drops checks on rows the listener no longer marks.
        list.clearChoices();
        for (int i = 0; i < adapter.getCount(); i++)
            list.setItemChecked(i, listener.isPopupItemChecked(this, i));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has already toggled the row (single choice always checks it).
        listener.onPopupItemChecked(this, position, list.isItemChecked(position));
        listener.onPopupItemClick(this, position);
        if (multi)
            refreshChecks();
        else
            dismiss();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A handled long press (a delete request) closes the popup, whose items may then change.
        if (!listener.onPopupItemLongClick(this, position))
            return false;
        dismiss();
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal: a tap, a handled long press, the back key or a touch outside.
        listener.onPopupDismissed(this);
    }
}
