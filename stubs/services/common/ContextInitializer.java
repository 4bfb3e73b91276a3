// Stand-in for Play services' GoogleCertificates.init: keeps the application context for the
// certificate lookups.
package services.common;

import android.content.Context;

final class ContextInitializer {
    static Context context;

    private ContextInitializer() {
    }

    static synchronized void initialize(Context context) {
        if (ContextInitializer.context == null && context != null) {
            ContextInitializer.context = context.getApplicationContext();
        }
    }
}
