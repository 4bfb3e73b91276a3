package printcompat;

import android.print.PrintDocumentAdapter;

/**
 * Public base for app-side write result callbacks, so a PrintDocumentAdapter can be driven
 * without the system print spooler (PrintPoint renders a PDF this way).
 */
public abstract class WriteCallbackBase extends PrintDocumentAdapter.WriteResultCallback {
}
