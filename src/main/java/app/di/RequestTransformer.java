package app.di;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.backends.BackendRequest;
import com.google.android.datatransport.runtime.backends.BackendResponse;

/**
 * Implementations both send a backend request and decorate an event.
 */
public interface RequestTransformer {
    BackendResponse send(BackendRequest backendRequest);

    EventInternal decorate(EventInternal eventInternal);
}
