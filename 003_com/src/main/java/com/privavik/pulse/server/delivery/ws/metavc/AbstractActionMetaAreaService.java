/*
 * Base class for authenticated admin web services that work on the sync meta area. It finds the
 * data directory through a system property and maps a realm to the place where that realm's index
 * lives. It also writes trace log lines, but only when a system property turned tracing on as the
 * class loaded. Subclasses pass their request class up to the constructor.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;

import java.io.File;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractActionMetaAreaService<E extends AuthenticatedWebServiceRequest<F>, F extends IDeliveryWebServiceResponse>
    extends AuthenticatedAdminWebService<E, F> {

  private static final long serialVersionUID = -4644718536512930879L;

  /**
   * Set once by the static block below, from the sync trace property; the property's default
   * "false" leaves it off.
   */
  protected static boolean TRACE = false;

  protected static final String ADMIN_CONSOLE = "admin.console";

  protected static final String ADMIN_CONSOLE_DIR_SYNC_META = "work/sync/admin.console.dir.sync.meta";

  protected static final String DIR_SYNC_META = "dir.sync.meta";

  static {
    if ("true".equals(System.getProperty("com.privavik.pulse.server.delivery.sync.trace",
        "false"))) {
      TRACE = true;
    }
  }

  public AbstractActionMetaAreaService(Class<? extends E> requestClass) {
    super(requestClass);
  }

  protected File getDataDirectory() {
    return new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
  }

  /**
   * The "admin.console" realm maps to the index file under work/sync in the data directory. Any
   * other realm, including null, gets the data directory itself.
   */
  protected File getServerDirectoryFile(File dataDirectory, String realm) {
    File dirMeta;
    if (ADMIN_CONSOLE.equals(realm)) {
      dirMeta = new File(dataDirectory, ADMIN_CONSOLE_DIR_SYNC_META);
    } else {
      dirMeta = dataDirectory;
    }
    return dirMeta;
  }

  /**
   * The message goes in as a format argument rather than as the pattern, so braces inside it are
   * printed as they are.
   */
  protected void trace(String message, String method) {
    if (TRACE) {
      Logger.getLogger(getClass().getName()).log(
          Level.INFO,
          MessageFormat.format("Trace from {0}.{1} [{2}]", getClass().getName(), method, message));
    }
  }

}
