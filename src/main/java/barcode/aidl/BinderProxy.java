/*
 * Base for client proxies. It holds the remote binder that asBinder returns and the interface
 * descriptor that subclasses write as each call's token.
 */
package barcode.aidl;

import android.os.IBinder;
import android.os.IInterface;

public class BinderProxy implements IInterface {
  private final IBinder binder;
  protected final String interfaceName;

  protected BinderProxy(IBinder remote, String interfaceName) {
    this.binder = remote;
    this.interfaceName = interfaceName;
  }

  public final IBinder asBinder() {
    return binder;
  }
}
