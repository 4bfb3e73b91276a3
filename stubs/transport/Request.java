// Stand-in for Google datatransport's EventInternal (renamed transport.Request).
package transport;

public interface Request {
}
