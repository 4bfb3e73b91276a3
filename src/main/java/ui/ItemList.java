/*
 * Builds one CheckBox per item and keeps the checked indices in a sorted set beside the boxes.
 * setChecked is the one path that changes a box and the set together, and in single mode it
 * unchecks everything first. onClick reads the state the box has already toggled to and applies it
 * through setChecked before telling the listener.
 */
package ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.quanolix.app.project.FormField;

import java.util.Set;
import java.util.TreeSet;

/**
 * A list of checkable items shown inline on a page. A tap toggles an item (in single mode it
 * unchecks the others) and tells the listener; setChecked and clearSelection do not.
 */
public final class ItemList extends LinearLayout implements View.OnClickListener {

    public interface ItemListener {
        void onListItemChanged(ItemList sender, int index, boolean checked);
    }

    private final FormField owner;
    private final boolean multi;
    private final ItemListener listener;
    /**
     * A TreeSet keeps the indices sorted, so getSelection yields them in ascending order.
     */
    private final Set<Integer> selection = new TreeSet<Integer>();

    public ItemList(Context context, FormField owner, boolean multi, ItemListener listener) {
        super(context);
        this.owner = owner;
        this.multi = multi;
        this.listener = listener;
        setOrientation(VERTICAL);
    }

    public void setItems(String[] items) {
        removeAllViews();
        // New items start with nothing selected.
        selection.clear();
        for (int i = 0; i < items.length; i++) {
            CheckBox box = new CheckBox(getContext());
            box.setText(items[i]);
            box.setTextColor(owner.project.textColor);
            // The index is stored as the tag so onClick can find the item.
            box.setTag(i);
            box.setEnabled(!owner.project.isReadOnly());
            box.setOnClickListener(this);
            addView(box);
        }
    }

    public void clearSelection() {
        for (int i = 0; i < getChildCount(); i++)
            setChecked(i, false);
    }

    public void setChecked(int index, boolean checked) {
        // Out-of-range indices are ignored.
        if (index < 0 || index >= getChildCount())
            return;
        if (checked && !multi)
            clearSelection();
        ((CheckBox) getChildAt(index)).setChecked(checked);
        if (checked)
            selection.add(index);
        else
            selection.remove(index);
    }

    public Set<Integer> getSelection() {
        // Returns the live set, not a copy, so changes to it change this list's selection.
        return selection;
    }

    @Override
    public void onClick(View view) {
        int index = (Integer) view.getTag();
        boolean checked = ((CheckBox) view).isChecked();
        setChecked(index, checked);
        listener.onListItemChanged(this, index, checked);
    }
}
