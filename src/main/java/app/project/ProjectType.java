/*
 * Maps stored type numbers to form field kinds and builds the matching field by reflection. The
 * class name is the constant's name plus Point, in a fixed package, and its first public
 * constructor receives the project and the reader.
 */
package app.project;

import app.relay.ProtocolReader;

import com.quanolix.app.project.FormField;
import com.quanolix.app.project.Project;

import java.lang.reflect.InvocationTargetException;

public enum ProjectType {
	Null,
	Boolean,
	List,
	Edit,
	Drop,
	Link,
	Time,
	Layout,
	Outlook,
	Math,
	Logic,
	Sketch,
	Custom,
	File,
	Telegram;
	
	public static ProjectType fromOrdinal(final int ordinal) {
		for (ProjectType type: values())
			if (type.ordinal() == ordinal)
				return type;
		
		// Any number outside the declared ordinals, such as -1, falls back to Null, for which
		// createPoint returns null.
		return Null;
	}
	
	public FormField createPoint(final Project project, final ProtocolReader reader) throws Exception {
		if (this == Null)
			return null;
		
		try {
			final Class<?> pointClass = Class.forName("com.quanolix.app.project." + this.toString() + "Point");
			return (FormField)pointClass.getConstructors()[0].newInstance(project, reader);
			
		}
		catch (final InvocationTargetException e) {
			// Unwraps the constructor's own exception so callers see it directly. Throwables that
			// are not Exceptions stay wrapped.
			final Throwable cause = e.getCause();
			if (cause instanceof Exception)
				throw (Exception)cause;
			
			throw e;
		}
	}
}
