/*
 * Holds one AppSettings reference, set at construction and never reassigned.
 */
package app.model;

import app.settings.AppSettings;

public final class ModelHolder {
	public final AppSettings model;

	public ModelHolder(final AppSettings model) {
		this.model = model;
	}

}
