/*
 * Fills the shared hostname-replacement table once, from installer properties, and then lets the
 * sequence continue. The mappings property holds a comma-separated list of names. Each name N
 * selects two properties, mapping.source.N and mapping.destination.N, whose values become one key
 * and value in the table. The table is built only when none has been set yet, so a table set
 * earlier is kept.
 */
package com.privavik.pulse.installer.processor.online.connectivity;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.PropertyConsumer;
import com.privavik.pulse.installer.context.base.IPropertiesContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;

@PropertyConsumer ( { "com.privavik.pulse.installer.hostname.mappings", 
    "com.privavik.pulse.installer.hostname.mapping.source.*",
    "com.privavik.pulse.installer.hostname.mapping.destination.*"
})
@ContextConsumer ( {IPropertiesContext.class } )
public class ConfigureHostnameReplacementProcessor extends Processor {

  @Override
  public SequenceResult run(IProgressMonitor monitor) {
    // A table that is present but empty still counts as set, so it is not replaced.
    if (HostnameReplacementServices.getHostnamesToReplace() == null) {
      HostnameReplacementServices.setHostnamesToReplace(getHostnamesToReplace());
    }
    return SequenceResult.createNext();
  }

  private Map<String, String> getHostnamesToReplace() {
    Map<String, String> hostnamesToReplace = new HashMap<String, String>();
    String hostnames = DelegatingPropertyService.getInstance().getStringProperty(
        "com.privavik.pulse.installer.hostname.mappings",
        null
    );
    if (hostnames != null) {
      // Each name is used verbatim, so spaces around commas become part of the property key; for
      // example "a,b" reads the properties ending in source.a and source.b.
      String[] hostnameList = hostnames.split(",");
      for (String hostname : hostnameList) {
        String sourceKey = "com.privavik.pulse.installer.hostname.mapping.source." + hostname;
        String source = DelegatingPropertyService.getInstance().getStringProperty(
            sourceKey, 
            null
        ); 
        // A missing half is logged at SEVERE but does not stop the installer; the pair is simply
        // left out below.
        if (source == null) {
          InstallLog.install().log(Level.SEVERE, "Hostname mapping source property {0} could not be found.", sourceKey);
        }
        String destinationKey = "com.privavik.pulse.installer.hostname.mapping.destination." + hostname;
        String destination = DelegatingPropertyService.getInstance().getStringProperty(
            destinationKey, 
            null
        );
        if (destination == null) {
          InstallLog.install().log(Level.SEVERE, "Hostname mapping destination property {0} could not be found.", destinationKey);
        }
        // Both halves are needed to add an entry; a repeated source value overwrites the earlier
        // destination because the map is keyed by source.
        if (source != null && destination != null) {
          hostnamesToReplace.put(source, destination);
        }
      }
    }
    // With no mappings property the result is an empty map, not null, so the caller still installs
    // a table.
    return hostnamesToReplace;
  }
  
}
