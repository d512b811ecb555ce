/*
 * An ITransAction that also exposes an automation identifier string.
 */
package com.privavik.pulse.client.trans.ui;

public interface ITransAutomationID extends ITransAction {

    String getAutomationID();

}
