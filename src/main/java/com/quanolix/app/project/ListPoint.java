package com.quanolix.app.project;

import android.content.Context;
import android.view.View;

import java.util.Set;

import app.relay.PointValue;
import app.relay.ProtocolReader;
import ui.ItemList;

/**
 * List of values with optional captions. The value is one entry, or every selected entry followed
 * by "; ".
 */
public final class ListPoint extends FormField implements ItemList.ItemListener
{
	private final String[] values;
	private final String[] captions;
	private final boolean multiSelect;
	private ItemList listView;

	/*
	Creates a new List point
	*/
	public ListPoint(Project project, ProtocolReader stream) throws Exception
	{
		super(project, stream);

		// The stored flag is inverted: false means multi-select.
		multiSelect = !stream.readBoolean();
		// The separator flag exists only from version 7; short-circuiting skips reading it in
		// older streams.
		boolean hasSep = (project.version >= 7 && stream.readBoolean());

		int n = stream.readCount();
		values = new String[n];
		captions = new String[n];
		for (int i = 0; i < values.length; i++)
		{
			String entry = stream.readString();
			int split;
			// "v;Caption" gives value "v" and caption "Caption". Only the first ';' splits, so
			// later ones stay in the caption.
			if (hasSep && (split = entry.indexOf(";")) >= 0) /* parse values with captions */
			{
				values[i] = entry.substring(0, split).trim();
				captions[i] = entry.substring(split+1).trim();
			}
			else
			{
				values[i] = entry.trim();
				captions[i] = values[i];
			}
		}
	}

	/*
	Apply the current value on to the items
	*/
	private void applySelection()
	{
		listView.clearSelection();
		String selection = value.toString();
		if (selection == null)
			selection = "";

		for (int i = 0; i < values.length; i++)
		{
			String item = values[i];
			if (multiSelect) /* this is multiple-select list? */
			{
				/* yes, search for the value within the list*/
				item = (item+";");
				int from = 0;
				while (true)
				{
					int found = selection.indexOf(item, from);
					// indexOf returns -1 when nothing is found, which is always below from.
					if (found < from)
						break;

					/* found a match, but is it actually a value? */
					if (found == 0 || (found >= 2 && selection.charAt(found-1) == ' ' && selection.charAt(found-2) == ';'))
					{
						listView.setChecked(i, true);
						break;
					}
					from = (found+item.length());
				}
			}
			else if (selection.equalsIgnoreCase(item)) /* its a single-select list */
			{
				/* pre-select the value that matches according to the its name */
				listView.setChecked(i, true);
				break;
			}
		}
	}

	/*
	Applies a new value to the point
	*/
	@Override public void setValue(PointValue value)
	{
		if (applyValue(value) && listView != null)
			applySelection();
	}

	/*
	Called when the list control changed
	*/
	@Override public void onListItemChanged(ItemList itemList, int index, boolean selected)
	{
		// Ignores events from a list other than the current one.
		if (listView != itemList)
			return;

		/* build a new value out of the selected items */
		StringBuilder builder = new StringBuilder();
		Set<Integer> set = itemList.getSelection();
		// The value follows item order, not click order. Single-select takes only the first
		// selected item.
		for (int i = 0; i < values.length; i++)
		{
			if (set.contains(i))
			{
				builder.append(values[i]);
				if (!multiSelect)
					break;
				else
					builder.append("; ");
			}
		}
		setValueFromText(builder.toString());
	}

	/*
	Setup the view controls
	*/
	@Override public View createView(Context context)
	{
		super.createView(context);
		
		/* setup the list view */
		listView = new ItemList(context, this, multiSelect, this);
		listView.setItems(captions);
		applySelection();
		layout.addView(listView);
		return layout;
	}

	/*
	Destroys the view controls
	*/
	@Override public void clearViews()
	{
		super.clearViews();
		listView = null;
	}
}
