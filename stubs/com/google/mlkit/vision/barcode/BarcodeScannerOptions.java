// Stand-in for ML Kit's BarcodeScannerOptions and its Builder: a bitmask of Barcode.FORMAT_* bits,
// Barcode.FORMAT_ALL_FORMATS (0) for all formats.
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static final class Builder {
        private int formats;

        /**
         * One mask here; ML Kit's setBarcodeFormats also takes varargs formats.
         */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
