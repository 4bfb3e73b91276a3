// Stand-in for Google datatransport's MetadataBackendRegistry, which is package-private.
package app.di;

import android.content.Context;

/**
 * Holds arguments only; the library's looks up backends.
 */
public final class MetadataBackendRegistry {
    final Context context;
    final CreationContextFactory creationContextFactory;

    public MetadataBackendRegistry(Context context, CreationContextFactory creationContextFactory) {
        this.context = context;
        this.creationContextFactory = creationContextFactory;
    }
}
