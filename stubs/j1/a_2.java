// Stand-in for ML Kit's Barcode (renamed j1.a_2): a() is the raw value, b() the format bit.
package j1;

public final class a_2 {
    private final String rawValue;
    private final int format;

    a_2(String rawValue, int format) {
        this.rawValue = rawValue;
        this.format = format;
    }

    public String a() {
        return rawValue;
    }

    public int b() {
        return format;
    }
}
