/*
 * Checks the binder classes: a creator proxy passes the call through to its stub and hands back
 * the same scanner, and the scanner stub maps transaction codes 1 to 3 onto start, stop and scan,
 * leaving code 4 unhandled. The shared calls log records every method reached, so its final text
 * shows both which methods ran and in what order.
 */
package barcode.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderStubsTest {
  private final StringBuilder calls = new StringBuilder();

  private final BarcodeScannerStub scanner = new BarcodeScannerStub() {
    @Override public void start() { calls.append("start "); }
    @Override public void stop() { calls.append("stop "); }
    @Override public List<BarcodeResult> scan(IObjectWrapper wrapper, ScanRequest scanRequest) {
      calls.append("scan:").append((String) ObjectWrapper.unwrap(wrapper));
      // Returns one result, which transact(3) reads back as a typed list of size one.
      return Collections.singletonList(new BarcodeResult(256, "v", "v", null, null, 0, null, null, null, null, null, null, null, null, null));
    }
  };

  @Test
  public void stubsDispatchTheirTransactionCodes() throws Exception {
    BarcodeScannerCreatorStub creator = new BarcodeScannerCreatorStub() {
      @Override public BarcodeScanner newBarcodeScanner(IObjectWrapper wrapper, ScannerOptions options) {
        calls.append("new:").append(options.getValue()).append(' ');
        return scanner;
      }
    };
    // assertSame shows that the proxy returns the stub's own scanner object.
    assertSame(scanner, new BarcodeScannerCreatorProxy(creator).newBarcodeScanner(ObjectWrapper.wrap("x"), new ScannerOptions(256)));
    transact(1);
    transact(2);
    assertEquals(1, transact(3).createTypedArrayList(BarcodeResult.CREATOR).size());
    assertNull(transact(4));
    assertEquals("new:256 start stop scan:frame", calls.toString());
  }

  /** Sends code to the scanner with a scan's arguments; the reply past its no-exception marker, or null if not handled. */
  private Parcel transact(int code) throws Exception {
    Parcel data = Parcel.obtain();
    // The data begins with the scanner's interface token, followed by a wrapped frame and a
    // request; only scan uses the arguments.
    data.writeInterfaceToken("com.google.mlkit.vision.barcode.aidls.IBarcodeScanner");
    ParcelHelper.writeParcelable(data, ObjectWrapper.wrap("frame"));
    ParcelHelper.writeParcelable(data, new ScanRequest());
    Parcel reply = Parcel.obtain();
    if (!scanner.transact(code, data, reply, 0)) {
      return null;
    }
    // readException consumes the no-exception header so the reply is positioned at the result, and
    // it throws if the stub wrote an exception.
    reply.readException();
    return reply;
  }
}
