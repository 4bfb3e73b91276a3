// Stand-in for Play services' internal Handler base (here BaseHandler).
package handler;

import android.os.Handler;
import android.os.Looper;

public class BaseHandler extends Handler {
    public BaseHandler(Looper looper) {
        super(looper);
    }
}
