package app.io;

import java.io.IOException;

/**
 * Each method returns a ValueWriter, so writes can be chained.
 */
public interface ValueWriter {
	ValueWriter withValue(Field field, Object value) throws IOException;
	
	ValueWriter withLongValue(Field field, long value) throws IOException;
}
