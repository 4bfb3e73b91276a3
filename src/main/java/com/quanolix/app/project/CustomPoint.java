/*
 * Reads a point whose type name and property bag follow the base point data in the stream, and
 * passes the typed getters through to that bag. newInstance looks for a class in the same package
 * named by the type name plus "Point" and builds it from this point.
 */
package com.quanolix.app.project;

import java.lang.reflect.InvocationTargetException;

import app.relay.PropertyBag;
import app.relay.ProtocolReader;

/**
 * A point whose behaviour comes from the class named by its type name, e.g. "Slider" gives
 * SliderPoint. It holds that point's properties; keys ignore case.
 */
public class CustomPoint extends FormField {
	private final String typeName;
	private final PropertyBag properties;

	public CustomPoint(Project project, ProtocolReader reader) throws Exception {
		super(project, reader);
		// The order of reads matters: the type name and the bag come after the fields the base
		// constructor has read.
		typeName = reader.readByteString();
		properties = reader.readPropertyBag(false);
	}

	public int getInt(String key, int defaultValue) {
		return properties.getInt(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return properties.getBoolean(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return properties.getString(key, defaultValue);
	}

	public double getDouble(String key, double defaultValue) {
		return properties.getDouble(key, defaultValue);
	}

	/**
	 * Returns the point of the stored type, or this point when no such class exists.
	 */
	@Override
	public FormField newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		try {
			Class<?> type = Class.forName("com.quanolix.app.project." + typeName + "Point");
			// The class needs a public constructor taking a CustomPoint; without one this throws
			// NoSuchMethodException instead of falling back.
			return (FormField) type.getConstructor(CustomPoint.class).newInstance(this);
		} catch (ClassNotFoundException e) {
			// An unknown type name keeps this generic point.
			return this;
		}
	}
}
