// Stand-in for Google datatransport's Priority.
package event;

public enum Priority {
    DEFAULT,
    VERY_LOW
}
