// Stand-in for Google datatransport's BackendRequest (renamed app.di.ScannerConfig).
package app.di;

public interface ScannerConfig {
}
