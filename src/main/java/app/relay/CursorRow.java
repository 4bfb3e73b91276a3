/*
 * Builds one row object from the cursor's current position: row id, UUID, flags and status come
 * from fixed columns, an optional date from column 4 or 3, and the requested fields from tagged
 * text in column 5. All work happens in the constructor, so the cursor must already be on the row.
 * "_DATE" and "_TIME" are formatted from the parsed date, and every other name is looked up in the
 * data column.
 */
package app.relay;

import android.annotation.SuppressLint;
import android.database.Cursor;

import app.core.StringCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * A row read from a query {@link Cursor}, with the requested fields
 * extracted from its data column.
 */
@SuppressLint("SimpleDateFormat")
public final class CursorRow
{
    /**
     * GregorianCalendar counts months from zero, so this is 1 February 1900 in the default time
     * zone.
     */
    private static final Date BASE_DATE = new GregorianCalendar(1900, 1, 1).getTime();
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    public long rowId;
    public final UUID uuid;
    public final int flags;
    public final int status;

    public final String[] fields;
    public final Date date;

    public CursorRow(Cursor cursor, String[] fields, boolean parseDate, boolean emptyDash)
    {
        this.rowId = cursor.getLong(0);
        this.uuid = UUID.fromString(cursor.getString(1));
        this.flags = cursor.getInt(6);
        this.status = cursor.getInt(7);
        this.fields = new String[fields.length];

        Date date = null;

        if (parseDate)
        {
            try
            {
                // If column 4 fails to parse, date stays null and the current time is used below;
                // if only the column 3 fallback fails, the column 4 date is kept.
                date = SessionStore.dateFormat.parse(cursor.getString(4));
                if (date != null)
                {
                    // Dates before the base date fall back to column 3.
                    if (date.compareTo(BASE_DATE) < 0)
                        date = SessionStore.dateFormat.parse(cursor.getString(3));
                }
            }
            catch (ParseException e)
            {
                // Keeps whatever was parsed; the current date is used if none.
            }

            if (date == null)
                date = new Date();
        }

        this.date = date;

        String data = null;
        String lowerCaseData = null;

        for (int i = 0, term = fields.length; i < term; ++i)
        {
            String field = fields[i];
            // Without parseDate the date is null, so "_DATE" and "_TIME" stay null, or become "-"
            // with emptyDash.
            if (field.equals("_DATE"))
            {
                if (this.date != null)
                {
                    this.fields[i] = DATE_FORMAT.format(this.date);
                }
            }
            else if (field.equals("_TIME"))
            {
                if (this.date != null)
                {
                    this.fields[i] = TIME_FORMAT.format(this.date);
                }
            }
            else
            {
                // Column 5 is read and lowercased on the first data field only and reused for the
                // rest of the row.
                if (data == null)
                {
                    data = cursor.getString(5);
                    if (data != null)
                    {
                        lowerCaseData = data.toLowerCase();
                    }
                    else
                    {
                        continue;
                    }
                }

                // Values are stored as <(<name>>=<<value>)> in the data column.
                final String prefix = "<(<" + StringCache.intern(field) + ">>=<<";

                // Only the data is lowercased, so a field name matches only when written in
                // lowercase; the offset found is applied to the original data, so the value keeps
                // its case. Only the first occurrence counts. With "<(<temp>>=<< 21 >)>" and field
                // "temp", the prefix is 12 characters, valueBegin is 12, valueEnd is 16 and the
                // trimmed value is "21".
                int markerBegin = lowerCaseData.indexOf(prefix);
                if (markerBegin >= 0)
                {
                    int valueBegin = markerBegin + prefix.length();
                    int valueEnd = data.indexOf(">)>", valueBegin);
                    // indexOf gives -1 when no terminator follows, which fails this test and
                    // leaves the field null; an immediate terminator gives an empty value.
                    if (valueEnd >= valueBegin)
                    {
                        this.fields[i] = data.substring(valueBegin, valueEnd).trim();
                    }
                }
            }

            if (emptyDash)
            {
                String value = this.fields[i];
                if (value == null || value.isEmpty())
                    this.fields[i] = "-";
            }
        }
    }
}
