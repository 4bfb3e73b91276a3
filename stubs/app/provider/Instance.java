// Stand-in for Google datatransport's Clock (renamed app.provider.Instance).
package app.provider;

public interface Instance {
    long getTime();
}
