/*
 * Immutable value that pairs a payload with a transport priority and an optional integer code.
 * Both factories leave the code null and differ only in the priority they set.
 */
package event;

import com.google.android.datatransport.Priority;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class Event<T> {

    public static <T> Event<T> ofDefaultPriority(T object) {
        return new AutoValue_Event<>(null, object, Priority.DEFAULT);
    }

    public static <T> Event<T> ofVeryLowPriority(T object) {
        return new AutoValue_Event<>(null, object, Priority.VERY_LOW);
    }

    @Nullable
    public abstract Integer code();

    public abstract T payload();

    public abstract Priority priority();

}
