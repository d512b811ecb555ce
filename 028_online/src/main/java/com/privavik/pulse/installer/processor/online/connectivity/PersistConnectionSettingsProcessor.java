/*
 * Saves the currently active connection settings and their proxy list through the serializer, then
 * lets the sequence continue. When no settings are active yet, nothing is written and the step
 * still returns next.
 */
package com.privavik.pulse.installer.processor.online.connectivity;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;

import org.eclipse.core.runtime.IProgressMonitor;

public class PersistConnectionSettingsProcessor extends Processor {

  @Override
  public SequenceResult run(IProgressMonitor monitor) {
    AbstractConnectionSettings activeSettings = CommunicationsServices.getActiveSettings();
    if (activeSettings != null) {
      ConnectionSettingsSerializer.saveConnectionSettings(activeSettings, true);
      ConnectionSettingsSerializer.saveLastGoodKnownProxies(activeSettings.getProxies(), true);
    }
    return SequenceResult.createNext();
  }

}
