/*
 * Initialises the shared communications layer with a primary and a fallback server URI, then lets
 * the sequence continue. Both URIs come from the runtime settings of the installer instance held
 * in the context. Initialisation is skipped when the layer is already initialised, so running this
 * step again changes nothing. When no fallback URL is configured, the primary URI also serves as
 * the fallback.
 */
package com.privavik.pulse.installer.processor.online.connectivity;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.PropertyConsumer;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.model.MURL;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.URIUtil;

@PropertyConsumer ( { 
  "com.privavik.pulse.server.health.check.alternate.url", 
  "com.privavik.pulse.server.health.check.full.url", 
  
  "com.privavik.pulse.client.action.response.timeout",
  "com.privavik.pulse2.common.http.internal.last.known.good.proxy.count",
  "com.privavik.pulse.client.use.optimized.update.site.meta",
  "com.privavik.pulse.client.refresh.update.sites.default.wait",
  "com.privavik.pulse.client.refresh.update.sites.new.site.wait",
  "com.privavik.pulse.client.update.sites.cache.threshold",
  "com.privavik.pulse.client.http.library.id"
})
@ContextConsumer({IInstallerInstanceContext.class})
public class InitializeNetworkProcessor extends Processor {

  @Override
  public SequenceResult run(IProgressMonitor monitor) {
    if (!CommunicationsServices.isInitialized()) {
      // Both URI getters run before initialize is entered, so a malformed URL surfaces as
      // IllegalStateException and initialisation is not attempted.
      CommunicationsServices.initialize(
          getPulseServerURI(),
          getPulseServerFallback(),
          false
      );
    }
    return SequenceResult.createNext();
  }

  // An unparsable URL becomes an IllegalStateException whose cause keeps the parser's message, so
  // the installer step fails rather than continuing without a server.
  protected URI getPulseServerURI() {
    MURL pulseServerMURL = getContextProvider().
        getContext(IInstallerInstanceContext.class).
        getInstallerInstance().
        getRuntimeSettings().
        getPulseServer();
    try {
      return URIUtil.fromString(pulseServerMURL.getUrl());
    } catch (URISyntaxException e) {
      throw new IllegalStateException(
          "Invalid pulse server URL: " + pulseServerMURL.getUrl(), 
          e
      );
    }
  }

  protected URI getPulseServerFallback() {
    MURL pulseServerFallbackMURL = getContextProvider().
        getContext(IInstallerInstanceContext.class).
        getInstallerInstance().
        getRuntimeSettings().
        getPulseServerFallback();
    // Only a null fallback object or a null URL counts as absent here; any other string goes to
    // the parser and can still fail.
    if (pulseServerFallbackMURL == null || pulseServerFallbackMURL.getUrl() == null) {
      return getPulseServerURI();
    }
    try {
      return URIUtil.fromString(pulseServerFallbackMURL.getUrl());
    } catch (URISyntaxException e) {
      throw new IllegalStateException(
          "Invalid pulse server URL: " + pulseServerFallbackMURL.getUrl(), 
          e
      );
    }
  }
  
}
