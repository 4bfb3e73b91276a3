/*
 * Keeps a static copy of the shown project's settings and passes lookups, template expansion and
 * commit on to that project. setProject copies readOnly, bodyPaint, spacing and textColor only
 * when a project is given.
 */
package com.quanolix.app.project;

import android.text.TextPaint;

/**
 * Static face of the project whose session is on screen; its members lead to that project's.
 */
public final class PointRegistry {
	public static boolean readOnly;
	public static boolean importDisabled;
	public static TextPaint bodyPaint;
	public static int spacing;
	public static int textColor;

	private static Project project;

	private PointRegistry() {
	}

	public static Project getProject() {
		return project;
	}

	/**
	 * Shows the given project; null keeps the other values as they are.
	 */
	public static void setProject(Project shown) {
		project = shown;
		if (shown != null) {
			readOnly = shown.readOnly;
			bodyPaint = shown.bodyPaint;
			spacing = shown.spacing;
			textColor = shown.textColor;
		}
	}

	/**
	 * These calls need a project to have been set; while it is null they throw
	 * NullPointerException.
	 */
	public static FormField findPoint(String name) {
		return project.getItem(name);
	}

	public static FormField findPointById(int id) {
		return project.getItemById(id);
	}

	public static String expandText(String text, FormField source) {
		return project.expandTemplate(text, source);
	}

	/**
	 * Saves the session after a value changed outside the usual page flow.
	 */
	public static void notifyChanged() {
		project.commit();
	}
}
