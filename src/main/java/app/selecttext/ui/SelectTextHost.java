package app.selecttext.ui;

import app.module.index.ModuleRecord;

/**
 * The screen the star listeners report favourite changes to.
 */
public interface SelectTextHost {
	void refresh(ModuleRecord module, boolean favorite);
}
