// Stand-in for Google datatransport's BackendResponse (renamed app.di.NumericKeyListener).
package app.di;

public interface NumericKeyListener {
}
