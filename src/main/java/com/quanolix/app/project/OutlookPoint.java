/*
 * Implements a form field that lets the user pick a device contact and copies that contact's
 * details into sibling fields on the same page. onReady binds each sibling whose name shares this
 * point's prefix to an entry of outlookFieldMap, and drops siblings with no entry. createView
 * builds a read-only text box; tapping it checks the contacts permission and opens
 * ContactPickerDialog. The dialog runs ContactsAdapter queries in the background and shows only
 * the newest result. A picked row, or a contact saved through the create button and reported back
 * to PickResultListener, reaches loadContact, which reads that contact's data rows and writes them
 * into the bound fields.
 */
package com.quanolix.app.project;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.activities.MessageDialog;
import com.quanolix.app.activities.SessionActivity;

import java.util.ArrayList;

import app.relay.PointValue;
import app.relay.ProtocolReader;

import app.core.LanguageManager;

import ui.ActivityResultListener;

/**
 * Own value holds the chosen contact's display name; fieldBindings, editText, pickerDialog and
 * pendingResult are shared across the dialog and result classes. onReady must run before a contact
 * is loaded, or no sibling is filled.
 */
public final class OutlookPoint extends FormField implements View.OnClickListener, DialogInterface.OnDismissListener {

    // Groups of four: Outlook field name, contact data MIME type, optional "column=value" filter, value column.
    private final static String[] outlookFieldMap = new String[] {
        "Anniversary", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data2=1", "data1",
        "Birthday", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data2=3", "data1",
        "Spouse", ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, "data2=14", "data1",
        "Children", ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, "data2=3", "data1",
        "AssistantName", ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, "data2=1", "data1",


        "MobileTelephoneNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=2", "data1",
        "PagerNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=6", "data1",
        "BusinessTelephoneNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=3", "data1",
        "BusinessFaxNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=4", "data1",
        "HomeTelephoneNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=1", "data1",
        "HomeFaxNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=5", "data1",
        "CarTelephoneNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=9", "data1",
        "AssistantTelephoneNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=19", "data1",
        "RadioTelephoneNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=14", "data1",
        "Business2TelephoneNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=17", "data1",
        "Home2TelephoneNumber", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data2=7", "data1",


        "Email1Address", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, null, "data1",
        "Email2Address", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data2=1", "data1",
        "Email3Address", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data2=2", "data1",


        "WebPage", ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, null, "data1",


        "CompanyName", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, null, "data1",
        "Department", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, null, "data5",
        "OfficeLocation", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, null, "data9",
        "JobTitle", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, null, "data4",


        "FileAs", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_ALTERNATIVE,
        "Title", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, "data4",
        "FirstName", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, "data2",
        "MiddleName", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, "data5",
        "LastName", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, "data3",
        "Suffix", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, "data6",



        "HomeAddressStreet", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=1", "data4",
        "HomeAddressCity", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=1", "data7",
        "HomeAddressState", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=1", "data8",
        "HomeAddressPostalCode", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=1", "data9",
        "HomeAddressCountry", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=1", "data10",


        "BusinessAddressStreet", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=2", "data4",
        "BusinessAddressCity", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=2", "data7",
        "BusinessAddressState", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=2", "data8",
        "BusinessAddressPostalCode", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=2", "data9",
        "BusinessAddressCountry", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=2", "data10",


        "OtherAddressStreet", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=3", "data4",
        "OtherAddressCity", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=3", "data7",
        "OtherAddressState", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=3", "data8",
        "OtherAddressPostalCode", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=3", "data9",
        "OtherAddressCountry", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2=3", "data10",


        "Categories", null, null, null,


        "YomiCompanyName", null, null, null,
        "YomiFirstName", null, null, null,
        "YomiLastName", null, null, null,


        "Body", null, null, null
    };

    /**
     * Filled once in onReady; each entry's value is rebuilt on every loadContact call.
     */
    private final ArrayList<FieldBinding> fieldBindings = new ArrayList<FieldBinding>();
    /**
     * Non-null while a picker is showing; onClick uses it to avoid opening a second dialog.
     */
    private ContactPickerDialog pickerDialog;
    /**
     * Read from the protocol stream in the constructor; it decides whether the dialog shows a
     * button for creating a new contact.
     */
    private final boolean canCreate;
    /**
     * Null until createView and again after clearViews; loadContact and setValue do nothing to the
     * display while it is null.
     */
    private EditText editText;
    /**
     * Identifies the one result listener whose answer is still wanted; replacing or clearing it
     * makes older listeners ignore their results.
     */
    private PickResultListener pendingResult;

    /**
     * Serves as both the background query and the list adapter: the constructor calls execute
     * itself, so building an instance starts the search at once.
     */
    @SuppressLint("StaticFieldLeak")
    private final class ContactsAdapter extends AsyncTask<Void, Void, Void> implements ListAdapter {

        private final ArrayList<ContactRow> contacts = new ArrayList<ContactRow>();
        private final DataSetObservable changeObservable = new DataSetObservable();
        private final ContactPickerDialog dialog;
        private final LayoutInflater inflater;
        private final Activity activity;
        private final String query;

        public ContactsAdapter(Activity activity, ContactPickerDialog dialog, String query) {
            super();
            this.activity = activity;
            this.dialog = dialog;
            this.query = query;
            this.inflater = activity.getLayoutInflater();
            execute(new Void[0]);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Padding rows are disabled, so not every item is enabled.
            return false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; contacts is filled here and read only after onPostExecute
            // hands the adapter to the dialog.
            Cursor cursor = null;
            try {
                String[] projection = new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
                };

                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                // An empty query lists every contact; otherwise the URL-encoded text goes through
                // the contacts filter URI, so "ann" matches names the provider thinks relevant.
                if (!query.isEmpty()) {
                    uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(query));
                }

                // Rows come back sorted by display name, and ContactRow reads them by position, so
                // the projection order must stay _ID then DISPLAY_NAME.
                cursor = activity.getContentResolver().query(uri, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME);
                if (cursor != null) {
                    while (cursor.moveToNext()) contacts.add(new ContactRow(cursor));
                }
            } catch (Exception error) {
                // A failed query is only logged; the list stays empty and the dialog then shows
                // its empty view.
                Log.e("ContactsAdapter", "Unable to query contacts.", error);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread; the dialog decides whether this adapter is still the current
            // one.
            dialog.showResults(this);
        }

        // The list is framed by a padding row at the top and at the bottom.
        @Override
        public int getCount() {
            // For example, 3 contacts give 5 rows: position 0 and position 4 are padding,
            // positions 1 to 3 map to contacts 0 to 2. No contacts give no rows at all.
            return contacts.isEmpty() ? 0 : contacts.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            if (position == 0 || position == contacts.size() + 1) {
                return null;
            } else {
                return contacts.get(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            if (position == 0) {
                // Negative ids mark the two padding rows; onItemClick relies on this to ignore
                // them.
                return -1;
            } else if (position == contacts.size() + 1) {
                return -2;
            } else {
                return contacts.get(position - 1).id;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a contact row and type 1 a padding row, matching getViewTypeCount so
            // recycled views of one kind are never reused for the other.
            if (position > 0 && position < contacts.size() + 1) return 0;
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0 || position == contacts.size() + 1) {
                // Padding rows have no content, so a recycled view is returned unchanged.
                if (convertView == null) convertView = inflater.inflate(R.layout.drop_item_padding, parent, false);
                return convertView;
            }

            ContactRow row = contacts.get(position - 1);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.drop_item_single, parent, false);
                // The check mark is hidden once at inflation; recycled contact rows keep that
                // state.
                convertView.findViewById(R.id.check).setVisibility(View.GONE);
            }

            TextView text = convertView.findViewById(R.id.text);
            text.setText(row.displayName);
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            // Contact ids come from the provider, so they stay the same for the same row.
            return true;
        }

        @Override
        public boolean isEmpty() {
            return contacts.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return position > 0 && position < (contacts.size() + 1);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            changeObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            changeObservable.unregisterObserver(observer);
        }
    }

    /**
     * Reads the id from column 0 and the display name from column 1, so every cursor passed in
     * must project those two columns first.
     */
    private static final class ContactRow {

        public ContactRow(Cursor cursor) {
            id = cursor.getLong(0);
            displayName = cursor.getString(1);
        }

        public final long id;
        public final String displayName;
    }

    /**
     * A search dialog over the device contacts; each edit of the search text starts a new
     * ContactsAdapter, and any click on its buttons closes it.
     */
    private final class ContactPickerDialog extends Dialog implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

        private final EditText searchField;
        private final TextView emptyView;
        private final ListView listView;
        private final Activity activity;
        private ContactsAdapter loader;

        public ContactPickerDialog() {
            // Takes its context from the outer field's layout and assumes that context is an
            // Activity.
            super(layout.getContext());
            this.activity = (Activity)layout.getContext();

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.drop_dialog);

            ((TextView)findViewById(R.id.title)).setText(text);

            searchField = findViewById(R.id.search);
            searchField.addTextChangedListener(this);
            searchField.setOnEditorActionListener(this);

            // The search box is hidden for 100 ms and then shown.
            searchField.setVisibility(View.INVISIBLE);
            searchField.postDelayed(new Runnable() {
                @Override public void run() { searchField.setVisibility(View.VISIBLE); }
            }, 100);

            emptyView = findViewById(R.id.empty);
            listView = findViewById(R.id.list);
            listView.setOnItemClickListener(this);

            if (canCreate) {
                String createText = LanguageManager.translate("Point.Outlook.New").trim();
                // Strips decoration from the translated label, e.g. "[New contact...]" becomes
                // "New contact..." and then "New contact".
                if (createText.startsWith("[") && createText.endsWith("]")) createText = createText.substring(1, createText.length() - 1).trim();
                if (createText.endsWith("...")) createText = createText.substring(0, createText.length() - 3);

                Button create = findViewById(R.id.create);
                create.setText(createText);
                create.setOnClickListener(this);
                create.setVisibility(View.VISIBLE);

                findViewById(R.id.create_line).setVisibility(View.VISIBLE);
            }

            Button close = findViewById(R.id.close);
            close.setText(LanguageManager.translate("System.Cancel"));
            close.setOnClickListener(this);

            refreshResults();
        }

        private void refreshResults() {
            // The new adapter replaces loader, so any search still running becomes stale; the list
            // is dimmed to half opacity until results arrive.
            loader = new ContactsAdapter(activity, this, searchField.getText().toString().trim());
            listView.setAlpha(.5f);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            refreshResults();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        // Only the most recently started search is shown.
        @SuppressLint("SetTextI18n")
        public void showResults(ContactsAdapter adapter) {
            // Identity check: results from an older search, or any search finishing after
            // closeDialog cleared loader, are dropped.
            if (loader == adapter) {
                loader = null;
                // An empty result hides the list and shows the empty view instead of an empty
                // list.
                if (adapter.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                listView.setAlpha(1f);
            }
        }

        public void closeDialog() {
            // Clearing loader first makes any search still running discard its results.
            loader = null;
            dismiss();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.create) {
                // Opens the system editor for a new contact. Inside a SessionActivity the result
                // is routed to a fresh PickResultListener, and the extra asks the editor to return
                // once saved; elsewhere the editor is started with no result coming back.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.dir/contact");

                if (activity instanceof SessionActivity) {
                    SessionActivity session = (SessionActivity) activity;
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    try {
                        pendingResult = new PickResultListener();
                        session.startActivityWithCallback(intent, pendingResult);
                    } catch (Exception error) {
                        // If the launch fails, no listener stays pending and the error is shown to
                        // the user.
                        pendingResult = null;
                        MessageDialog.showException(activity, "Error", error);
                    }
                } else {
                    activity.startActivity(intent);
                }
            }
            // Both the create and the cancel button end here, so every click closes the dialog.
            closeDialog();
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // The search already runs on each text change, so the editor action only hides the
            // keyboard and returns true to consume it.
            InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            }

            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Padding rows have negative ids and load nothing; the dialog is dismissed either way.
            if (id >= 0) {
                ContactRow row = (ContactRow)parent.getItemAtPosition(position);
                if (row != null) loadContact(id, row.displayName);
            }

            dismiss();
        }
    }

    public OutlookPoint(Project project, ProtocolReader reader) throws Exception {
        // The superclass reads its part of the stream first; this flag must be the next value
        // written for this point.
        super(project, reader);
        this.canCreate = reader.readBoolean();
    }

    /**
     * Called once per data row of the chosen contact; each binding whose MIME type matches, and
     * whose filter matches if it has one, takes the row's value column.
     */
    private void fillFromCursor(String mimeType, Cursor cursor) {
        for (FieldBinding binding : fieldBindings) {
            // Only "Children" collects every matching row; the other fields keep the first value.
            if (!binding.forChildren && binding.value != null) continue;
            if (!mimeType.equals(binding.mimeType)) continue;

            // A filter such as "data2=3" splits at index 5 into column "data2" and value "3",
            // compared ignoring case with the row's string. A filter with no '=' or one starting
            // with '=' gives i <= 0 and is not applied at all.
            if (binding.filter != null) {
                int i = binding.filter.indexOf('=');
                if (i > 0) {
                    String column = binding.filter.substring(0, i);
                    String value = binding.filter.substring(i + 1);

                    i = cursor.getColumnIndex(column);
                    // A row without the filter column is skipped for this binding.
                    if (i < 0) continue;

                    if (!value.equalsIgnoreCase(cursor.getString(i))) continue;
                }
            }

            int columnIndex = cursor.getColumnIndex(binding.column);
            String value = columnIndex < 0 ? null : cursor.getString(columnIndex);
            // Null cells are skipped, so a later matching row can still supply the value.
            if (value == null) continue;

            if (binding.value == null) {
                binding.value = value;
            } else {
                // Only reached for Children, e.g. two matching relation rows "Ann" and "Bob" give
                // "Ann, Bob".
                binding.value += ", " + value;
            }
        }
    }

    private void loadContact(long id, String displayName) {
        // Nothing is loaded until the view exists.
        if (editText == null) return;

        // The point's own value becomes the display name before the siblings are filled.
        setValueFromText(displayName);
        // Reset so values from a previously chosen contact never leak into this one.
        for (FieldBinding binding : fieldBindings) binding.value = null;

        Cursor cursor = null;
        try {
            // Fetches every data row of the contact with all columns, so fillFromCursor can read
            // whichever value and filter columns each binding names; query errors are not caught
            // here.
            cursor = editText.getContext().getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    null, "contact_id=?", new String[] { String.valueOf(id) },
                    null
            );
            if (cursor != null) {
                // Throws if the provider returns no MIMETYPE column; rows with a null type are
                // skipped.
                int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE);
                while (cursor.moveToNext()) {
                    String mimeType = cursor.getString(columnIndex);
                    if (mimeType != null) fillFromCursor(mimeType, cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        for (FieldBinding binding : fieldBindings) {
            String value = binding.value;
            // Every bound field is written, so one that found no data is set to an empty value and
            // loses what it held before.
            binding.source.setValue(value != null ? PointValue.fromString(value) : new PointValue());
        }
    }

    private void refreshDisplay() {
        // An empty value shows the translated placeholder in dark grey; any other value is shown
        // in black.
        String dataString = value.toString();
        if (dataString == null || dataString.isEmpty()) {
            editText.setText(LanguageManager.translate("Point.Outlook.ShowAll"));
            editText.setTextColor(Color.argb(255, 64, 64, 64));
        } else {
            editText.setText(dataString);
            editText.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onReady() {
        // Bindings are built here, after the page's fields exist, so siblings can be found through
        // page.children.
        super.onReady();

        // Sibling fields sharing this point's name prefix are filled from the chosen contact.
        String prefix = name;
        // The prefix keeps the trailing dot: "Customer.Picker" gives "Customer.", while a name
        // with no dot, such as "Picker", gives "Picker.".
        int i = prefix.lastIndexOf('.');
        if (i < 0) {
            prefix += ".";
        } else {
            prefix = prefix.substring(0, i + 1);
        }

        // Every other field on the page whose name begins with the prefix becomes a candidate;
        // this point itself is skipped.
        int fieldCount = page.children.size();
        for (i = 0; i < fieldCount; i++) {
            FormField field = page.children.get(i);
            if (field == this) continue;

            if (field.name.startsWith(prefix)) {
                fieldBindings.add(new FieldBinding(field));
            }
        }

        for (i = 0; i < fieldBindings.size(); i++) {
            FieldBinding binding = fieldBindings.get(i);

            // The remainder after the prefix is looked up in the map, ignoring case, four entries
            // at a time, e.g. "Customer.FirstName" yields "FirstName".
            String fieldName = binding.source.name.substring(prefix.length());
            for (int j = 0; j < outlookFieldMap.length; j += 4) {
                if (!outlookFieldMap[j].equalsIgnoreCase(fieldName)) continue;

                // Entries with a null MIME type, such as Categories or Body, stay bound but never
                // match a data row, so loadContact always clears them.
                binding.mimeType = outlookFieldMap[j + 1];
                binding.filter = outlookFieldMap[j + 2];
                binding.column = outlookFieldMap[j + 3];
                // The exact name "Children" makes the binding collect every matching row instead
                // of only the first.
                if ("Children".equals(fieldName)) binding.forChildren = true;
                // Nulling the name marks the binding as matched for the check below.
                fieldName = null;

                break;
            }

            if (fieldName != null) {
                // Siblings with no map entry are dropped; i is stepped back so the element shifted
                // into slot i is still checked.
                fieldBindings.remove(i);
                i--;
            }
        }
    }

    @Override
    public void setValue(PointValue value) {
        // The display is refreshed only when applyValue returns true and the view has been built.
        if (applyValue(value) && editText != null) refreshDisplay();
    }

    @Override
    public void onClick(View v) {
        scrollToView();
        hideKeyboard();

        // Guards: no view yet, a dialog already open, or read-only mode each stop the click.
        if (editText == null) return;
        if (pickerDialog != null) return;
        if (PointRegistry.readOnly) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = v.getContext();
            // From API 23 a missing contacts permission triggers a request with code 1 and this
            // click ends without a dialog; nothing here opens it once the permission is granted.
            if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (context instanceof Activity) {
                    ((Activity)context).requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 1);
                }
                return;
            }
        }

        pickerDialog = new ContactPickerDialog();
        // The dismiss listener clears pickerDialog so a later click can open a new one.
        pickerDialog.setOnDismissListener(this);
        pickerDialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared only when the dismissed dialog is still the current one.
        if (pickerDialog == dialog) pickerDialog = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View createView(Context context) {
        // The superclass builds the outer layout that this text box is added to and that is
        // returned.
        super.buildView(context, false);

        editText = new EditText(context);

        if (PointRegistry.readOnly) {
            editText.setBackgroundResource(R.drawable.edit_static);
        } else {
            editText.setBackgroundResource(R.drawable.edit_click);
        }

        editText.setEllipsize(TextUtils.TruncateAt.END);
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_drop, 0);
        editText.setLines(1);
        editText.setMaxLines(1);

        // With no key listener and no focus, the text box cannot be typed into and behaves as a
        // button that opens the picker.
        editText.setKeyListener(null);
        editText.setFocusable(false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(editText, params);

        // In read-only mode no click listener is set, and the static background is used instead of
        // the clickable one.
        if (!PointRegistry.readOnly) editText.setOnClickListener(this);
        refreshDisplay();

        return layout;
    }

    @Override
    public void clearViews() {
        editText = null;
        pickerDialog = null;
        // Clearing pendingResult makes a result arriving after the views are gone fail the
        // identity check in PickResultListener.
        pendingResult = null;
        super.clearViews();
    }

    /**
     * Links one sibling field to its map entry; value gathers that field's text during a single
     * loadContact call.
     */
    private static final class FieldBinding {
        public final FormField source;
        public String mimeType;
        public String filter;
        public String column;
        public String value;
        public boolean forChildren;

        public FieldBinding(FormField source) {
            super();
            this.source = source;
        }
    }

    /**
     * Handles the return from the new-contact editor and loads the saved contact as if it had been
     * picked in the list.
     */
    private final class PickResultListener implements ActivityResultListener {
        @Override
        public void onActivityResult(Activity activity, int resultCode, Intent data) {
            // Only the latest listener acts; a cancelled result or a reply without a contact URI
            // is ignored.
            if (pendingResult != this) return;
            if (resultCode != Activity.RESULT_OK) return;
            if (data == null) return;

            Uri uri = data.getData();
            if (uri == null) return;

            ContactRow row = null;
            Cursor cursor = null;
            try {
                // Asks the returned contact URI for _ID and DISPLAY_NAME in the order ContactRow
                // expects; only the first row is used.
                cursor = activity.getContentResolver().query(
                    uri,
                    new String[] {
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME
                    },
                    null,
                    null,
                    null
                );
                if (cursor != null && (cursor.moveToFirst())) row = new ContactRow(cursor);
            } catch (Exception error) {
                // A failed lookup is shown to the user and leaves row null, so no contact is
                // loaded.
                MessageDialog.showException(activity, "Error", error);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (row != null) loadContact(row.id, row.displayName);
        }
    }
}
