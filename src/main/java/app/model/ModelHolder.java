/*
 * Holds one ClipStateListener reference, set at construction and never reassigned.
 */
package app.model;

import app.settings.ClipStateListener;

public final class ModelHolder {
	public final ClipStateListener model;

	public ModelHolder(final ClipStateListener model) {
		this.model = model;
	}

}
