/*
 * Holds a project's named values with an id, name and timestamps, and converts them to and from
 * the protocol stream. A session is created fresh, read from a stream in format versions 1 to 5,
 * or copied from another; write always emits version 4. The state starts as ACTIVE and is not
 * serialized, so a session read back is ACTIVE.
 */
package app.relay;

import app.core.StringCache;
import com.quanolix.app.project.ProjectHeader;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A set of named values captured for a project, with its identity, name
 * and creation and modification times.
 */
public final class Session
{
    public final ProjectHeader project;
    public final UUID sessionId;
    public String name;
    public Calendar created;
    public Calendar modified;

    private final HashMap<String, PointValue> values = new HashMap<String, PointValue>();
    private SessionStore.SessionStatus state = SessionStore.SessionStatus.ACTIVE;

    public Session(ProjectHeader project, String name)
    {
        this.project = project;
        // A fresh session leaves modified null; write then emits a zero-filled SYSTEMTIME, which
        // readCalendar returns as null and the reading constructor replaces with the current time.
        this.sessionId = UUID.randomUUID();
        this.name = name;
        this.created = Calendar.getInstance();
    }

    public Session(ProjectHeader project, ProtocolReader stream) throws Exception
    {
        this.project = project;

        int version = stream.readInt();
        if (version < 1)
            throw new Exception("Invalid session version");
        if (version > 5)
            throw new Exception("Session version is too new");

        UUID uuid = null;
        // Version 1 carries no UUID, and readUuid yields null for an all-zero one; both cases get
        // a random id.
        if (version >= 2)
            uuid = stream.readUuid();

        if (uuid == null)
            uuid = UUID.randomUUID();
        sessionId = uuid;

        // Only version 4 has this extra integer, matching the 0 that write emits after the UUID.
        if (version == 4)
            stream.readInt();

        if (version >= 3)
            name = stream.readByteString();
        else
            name = "unknown";

        created = stream.readCalendar();
        modified = stream.readCalendar();

        if ((created == null))
            created = Calendar.getInstance();

        if ((modified == null))
            modified = Calendar.getInstance();

        int fieldCount;
        if (version >= 4)
        {
            fieldCount = stream.readCount();
            for (; fieldCount > 0; --fieldCount)
            {
                String key = stream.readByteString();
                PointValue value = stream.readValue();
                values.put(StringCache.intern(key), value);

                // Each key written by write begins with writeUnicodeString's bytes 0xFF 0xFE 0xFF,
                // so this stays put when the next key follows at once and otherwise skips forward,
                // up to 200 bytes, to the next marker.
                stream.skipByteOrderMark();
            }
        }
        else
        {
            // Older versions store every value as a string.
            fieldCount = stream.readCount();
            for (; fieldCount > 0; --fieldCount)
            {
                String key = stream.readByteString();
                String value = stream.readByteString();
                values.put(StringCache.intern(key), PointValue.fromString(value));
            }
        }
    }

    public Session(Session session)
    {
        this.project = session.project;
        // The copy gets its own id and creation time, leaves modified null and state ACTIVE, and
        // shares the PointValue objects with the source, since putAll copies only references.
        this.sessionId = UUID.randomUUID();
        this.name = session.name;
        this.created = Calendar.getInstance();
        this.values.putAll(session.values);
    }

    public void clear()
    {
        this.values.clear();
    }

    public PointValue getValue(String key)
    {
        return this.values.get(StringCache.intern(key));
    }

    public SessionStore.SessionStatus getState()
    {
        return this.state;
    }

    public boolean isEmpty()
    {
        return this.values.size() == 0;
    }

    public void write(ProtocolWriter writer) throws Exception
    {
        // Record the device's current time zone with the values.
        {
            TimeZone timezone = TimeZone.getDefault();
            // The raw offset is in seconds without daylight saving: UTC+2 is 7200000 ms, stored as
            // 7200. These entries remain in the map after write, so isEmpty is false from then on.
            this.values.put("__timezone__", PointValue.fromInt(timezone.getRawOffset() / 1000));
            this.values.put("__timezone_name__", PointValue.fromString(timezone.getID()));
        }

        final int kVersionCurrent = 4;


        writer.writeInt(kVersionCurrent);
        writer.writeUuid(this.sessionId);
        writer.writeInt(0);
        {
            // The name is written as Unicode but read with readByteString, which recognizes the
            // 0xfffe marker.
            writer.writeUnicodeString(this.name);
        }
        writer.writeCalendar(this.created);
        writer.writeCalendar(this.modified);

        {
            writer.writeCount(this.values.size());
            for (Map.Entry<String, PointValue> entry : this.values.entrySet())
            {
                String name = entry.getKey();
                writer.writeUnicodeString(name);
                writer.writeValue(entry.getValue());
            }
        }
    }

    public void putValue(String key, PointValue value)
    {
        this.values.put(StringCache.intern(key), value);
    }

    public void setState(SessionStore.SessionStatus status)
    {
        this.state = status;
    }
}
