// Stand-in for ML Kit's BarcodeScanning (renamed j1.d_2): a() is getClient.
package j1;

public final class d_2 {
    private d_2() {
    }

    public static b_2 a(c_2 options) {
        return new b_2(options);
    }
}
