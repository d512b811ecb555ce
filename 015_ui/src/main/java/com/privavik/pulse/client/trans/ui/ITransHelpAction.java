/*
 * An ITransAutomationID action that also reports whether its help is enabled.
 */
package com.privavik.pulse.client.trans.ui;

public interface ITransHelpAction extends ITransAutomationID {
  boolean isHelpEnabled();
}
