package barcode.aidl;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Holds the remote binder and hands it back from asBinder.
 */
public class BinderProxy implements IInterface {
  private final IBinder binder;

  protected BinderProxy(IBinder remote, String interfaceName) {
    this.binder = remote;
  }

  public final IBinder asBinder() {
    return binder;
  }
}
