// Stand-in for Google datatransport's MetadataBackendRegistry (renamed app.di.TextValue).
package app.di;

import android.content.Context;

public final class TextValue {
    final Context context;
    final SessionRepository creationContextFactory;

    public TextValue(Context context, SessionRepository creationContextFactory) {
        this.context = context;
        this.creationContextFactory = creationContextFactory;
    }
}
