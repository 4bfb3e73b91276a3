/*
 * Maps interned property names to PointValue and reads each value as a typed setting by turning it
 * into text first, so a number stored as text and a number stored as a number read the same. Every
 * getter interns its key before the lookup, and it gives the default when the key is missing or
 * the text does not parse.
 */
package app.relay;

import app.core.AppUtils;
import app.core.StringCache;

import java.text.ParseException;
import java.util.HashMap;

/**
 * Named values read with a project or a point. Names are interned (lower
 * case), and the getters intern the key they are given, so case does not
 * matter to them; a missing or unreadable value gives the default.
 */
public final class PropertyBag extends HashMap<String, PointValue>
{
    public String getString(String key, String defaultValue)
    {
        PointValue value = get(StringCache.intern(key));
        return value == null ? defaultValue : value.toString();
    }

    public int getInt(String key, int defaultValue)
    {
        PointValue value = get(StringCache.intern(key));
        // The text is trimmed before parsing, and the default doubles as the fallback of parseInt.
        return value == null ? defaultValue : AppUtils.parseInt(value.toString().trim(), defaultValue);
    }

    public double getDouble(String key, double defaultValue)
    {
        PointValue value = get(StringCache.intern(key));
        try
        {
            // The null check sits inside the try, so a missing key and a ParseException both lead
            // to the default.
            return value == null ? defaultValue : AppUtils.parseDouble(value.toString().trim());
        }
        catch (ParseException e)
        {
            return defaultValue;
        }
    }

    /** A flag is true for "true" or a number other than 0. */
    public boolean getBoolean(String key, boolean defaultValue)
    {
        PointValue value = get(StringCache.intern(key));
        if (value == null || value.isType(PointValue.Encoding.Empty))
            return defaultValue;
        String text = value.toString().trim();
        // An empty value has already given the default; other text is read case-insensitively as
        // "true" or as an int with 0 as its fallback, so a Bool value is read through its "1" or
        // "0".
        return text.equalsIgnoreCase("true") || AppUtils.parseInt(text, 0) != 0;
    }
}
