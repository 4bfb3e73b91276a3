// Stand-in for ML Kit's BarcodeScanner, decoding with ZXing: process reads the frame's luminance
// plane and returns a finished task with the codes found (an empty list when none), or the failure.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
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

public final class BarcodeScanner {
    /** The ZXing format of each Barcode.FORMAT_* bit, lowest bit first. */
    private static final BarcodeFormat[] FORMATS = {
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
        BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
        BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
        BarcodeFormat.AZTEC,
    };

    private MultiFormatReader reader = new MultiFormatReader();

    BarcodeScanner(BarcodeScannerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int bit = 0; bit < FORMATS.length; ++bit) {
            if (options.formats == Barcode.FORMAT_ALL_FORMATS || (options.formats & (1 << bit)) != 0) {
                formats.add(FORMATS[bit]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /**
     * Decoding runs on the calling thread, unlike ML Kit, which detects on a background executor
     * and completes the task later.
     */
    public synchronized Task<List<Barcode>> process(InputImage image) {
        try {
            if (reader == null) {
                throw new IllegalStateException("The scanner is closed");
            }
            byte[] data = new byte[image.width * image.height];
            image.buffer.duplicate().rewind().get(data);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, image.width, image.height, 0, 0, image.width, image.height, false);
            List<Barcode> codes = new ArrayList<>();
            try {
                // decodeWithState gives one result, so at most one code comes back per frame,
                // unlike ML Kit, which returns every barcode it finds in the image.
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                codes.add(new Barcode(result.getText(), 1 << indexOf(result.getBarcodeFormat())));
            } catch (NotFoundException e) {
                // No code in this frame.
            } finally {
                reader.reset();
            }
            return Tasks.forResult(Collections.unmodifiableList(codes));
        } catch (Exception e) {
            return Tasks.forException(e);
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
