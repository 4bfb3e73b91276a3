// Stand-in for ML Kit's BarcodeScannerOptions (renamed j1.c_2) and its Builder (c_2.a_2):
// a bitmask of Barcode.FORMAT_* bits, 0 for all formats.
package j1;

public final class c_2 {
    final int formats;

    private c_2(int formats) {
        this.formats = formats;
    }

    public static final class a_2 {
        private int formats;

        /** setBarcodeFormats */
        public a_2 b(int formats) {
            this.formats = formats;
            return this;
        }

        /** build */
        public c_2 a() {
            return new c_2(formats);
        }
    }
}
