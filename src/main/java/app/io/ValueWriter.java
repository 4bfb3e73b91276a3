/*
 * Declares a chainable writer that records an object or a long value under a field descriptor.
 */
package app.io;

import com.google.firebase.encoders.FieldDescriptor;

import java.io.IOException;

public interface ValueWriter {
	ValueWriter withValue(FieldDescriptor field, Object value) throws IOException;
	
	ValueWriter withLongValue(FieldDescriptor field, long value) throws IOException;
}
