package com.privavik.pulse.client.trans.ui;

/**
 * Tells a TransTableViewer which elements' rows are enabled, and whether disabled rows may still
 * be selected.
 */
public interface IEnablementProvider {

	boolean isEnabled(Object element);

	boolean isAllowSelectDisabled();
}
