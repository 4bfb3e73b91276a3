// Stand-in for firebase-encoders' FieldDescriptor (renamed app.io.Field).
package app.io;

public interface Field {
}
