/*
 * Round-trips sample parcelables through their public CREATOR fields and compares the bytes. One
 * BarcodeResult holding every kind of nested parcel covers the whole tree in a single sample.
 */
package barcode.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import services.common.Status;
import services.common.Value;

@RunWith(RobolectricTestRunner.class)
public class ParcelCreatorsTest {
  /** Each creator reads back every field its parcel writes: writing the result again gives the same bytes. */
  @Test
  public void creatorsReadWhatParcelsWrite() throws Exception {
    ScanRequestConfig start = new ScanRequestConfig(2024, 5, 6, 7, 8, 9, true, "20240506T070809Z");
    MultiPart contact = new MultiPart(new SevenString("a", "b", "c", "d", "e", "f", "g"), "org", "title",
        new IntString[] {new IntString(2, "555")}, new Address[] {new Address()}, new String[] {"u1", "u2"}, new Line[] {new Line()});
    Parcelable[] samples = {
      new BarcodeResult(256, "value", "raw", new byte[] {1, 2}, new Point[] {new Point(3, 4)}, 8, new Address(),
          new IntString(1, "12"), new StringPair("hi", "34"), new LabeledCountParcel("ssid", "pw", 3),
          new StringPairParcel("title", "url"), new Phone(), new DualRange("s", "d", "l", "o", "st", start, null),
          contact, new Url()),
      new ScannerOptions(96),
      new Status(1, 2, null, "message"),
      new Value("feature", 3, 4L),
    };
    for (Parcelable sample : samples) {
      Parcel written = Parcel.obtain();
      sample.writeToParcel(written, 0);
      written.setDataPosition(0);
      // CREATOR is looked up by reflection so that one loop covers every class; each class must
      // expose a public static CREATOR field.
      Parcelable read = (Parcelable) ((Parcelable.Creator<?>) sample.getClass().getField("CREATOR").get(null)).createFromParcel(written);
      // The reader must stop exactly at the end of the data, so a field left unread fails here
      // even if the rewrite matches.
      assertEquals(written.dataSize(), written.dataPosition());
      Parcel rewritten = Parcel.obtain();
      read.writeToParcel(rewritten, 0);
      // Writing the read object again must give the same bytes, so a field that is dropped or read
      // into the wrong place fails; the class name labels the failure.
      assertArrayEquals(sample.getClass().getSimpleName(), written.marshall(), rewritten.marshall());
    }
  }
}
