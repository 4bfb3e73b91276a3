package com.quanolix.app.project;

import app.relay.ProtocolReader;
import app.project.ProjectType;

import java.util.ArrayList;

/**
 * A group of points.
 */
public class PointGroup {

	public int sortOrder;
	public String name;
	public String prompt;
	public String hint;
	public boolean visible;
	public ArrayList<FormField> children;
	public final Project project;

	/**
	 * Reads a group of points.
	 * @param project the project the group belongs to
	 * @param reader the reader to read from
	 * @throws Exception Thrown if any exception occurred
	 */
	public PointGroup (Project project, ProtocolReader reader)
	throws Exception {
		this.project = project;
		sortOrder = 0;
		name = null;
		prompt = "";
		hint = "";
		visible = true;
		children  = new ArrayList<FormField>();

		// Read sort order
		if (project.version >= 3) {
			sortOrder = reader.readInt();
		}

		// Read the name, prompt, and hint
		name = reader.readByteString();
		prompt = reader.readByteString();
		// Carriage returns are stripped so only line feeds remain.
		prompt = prompt.replace("\r", "");
		hint = reader.readByteString();
		hint = hint.replace("\r", "");

		// Read visibility
		if (project.version >= 0x1a) {
			visible = reader.readBoolean();
		}

		// Read property bag
		if (project.version >= 100) {
			// The property bag is read only to advance the reader; its contents are not kept.
			reader.readPropertyBag(true);
		}

		// Read point types
		int ci = reader.readCount();
		while (ci > 0) {
			// Null points are skipped. The group is set on the template before newInstance, and
			// only the copy is stored.
			FormField point = ProjectType.fromOrdinal(reader.readInt()).createPoint(project, reader);
			if (point != null) {
				point.page = this;

				children.add(point.newInstance());
			}
			--ci;
		}
	}

}
