// Stand-in for Google datatransport's Clock as the creation-context factory takes it
// (renamed app.provider.DataProvider).
package app.provider;

public interface DataProvider extends Instance {
}
