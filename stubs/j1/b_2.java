// Stand-in for ML Kit's BarcodeScanner (renamed j1.b_2), decoding with ZXing: o() (process) reads
// the frame's luminance plane and returns a finished task with the codes found (an empty list when
// none), or the failure.
package j1;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import v0.i_2;

public final class b_2 {
    /** The ZXing format of each Barcode.FORMAT_* bit, lowest bit first. */
    private static final BarcodeFormat[] FORMATS = {
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
        BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
        BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
        BarcodeFormat.AZTEC,
    };

    private MultiFormatReader reader = new MultiFormatReader();

    b_2(c_2 options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int bit = 0; bit < FORMATS.length; ++bit) {
            if (options.formats == 0 || (options.formats & (1 << bit)) != 0) {
                formats.add(FORMATS[bit]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** process */
    public synchronized i_2<List<a_2>> o(l1.a_2 image) {
        try {
            if (reader == null) {
                throw new IllegalStateException("The scanner is closed");
            }
            byte[] data = new byte[image.width * image.height];
            image.buffer.duplicate().rewind().get(data);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, image.width, image.height, 0, 0, image.width, image.height, false);
            List<a_2> codes = new ArrayList<>();
            try {
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                codes.add(new a_2(result.getText(), 1 << indexOf(result.getBarcodeFormat())));
            } catch (NotFoundException e) {
                // No code in this frame.
            } finally {
                reader.reset();
            }
            return new i_2<>(Collections.unmodifiableList(codes), null);
        } catch (Exception e) {
            return new i_2<>(null, e);
        }
    }

    private static int indexOf(BarcodeFormat format) {
        for (int bit = 0; bit < FORMATS.length; ++bit) {
            if (FORMATS[bit] == format) {
                return bit;
            }
        }
        throw new IllegalStateException("Unexpected format " + format);
    }

    public synchronized void close() {
        reader = null;
    }
}
