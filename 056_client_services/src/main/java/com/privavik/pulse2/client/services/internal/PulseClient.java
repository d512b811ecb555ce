/*
 * Client that answers each request either from offline installer content or by handing it to a
 * delegate client chosen from registered providers. On first use it indexes the offline entries by
 * action id and builds the delegate for the active connection settings. Later calls rebuild the
 * delegate whenever the active settings no longer equal the ones it was built for. A request whose
 * action has an entry matching all its criteria is answered locally from that entry's stream.
 * Other requests run in a system background job, and the calling thread blocks until a result, an
 * error or the timeout.
 */
package com.privavik.pulse2.client.services.internal;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.offlineinstaller.IMaynstallRequestMatchCriterion;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMaynstallEntry;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.IMaynstallClientProvider;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.IMaynstallRequest;
import org.eclipse.maynstall.client.core.IMaynstallResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.w3c.dom.Element;

public class PulseClient extends MaynstallClient {

  /**
   * The identifier for the maynstall client extension point.
   */
  private String MAYNSTALL_CLIENT_EXTENSION_POINT_ID = "com.privavik.pulse2.common.http.maynstallClients";
  
  private int m_reqNo = 0;
  private Logger m_logger = Logger.getLogger(PulseClient.class.getName());
  private boolean initialized = false;
  /**
   * Milliseconds to wait for a server response; the constructor replaces this with the property
   * value, whose default is the same 300000.
   */
  private int responseTimeout = 300000;
  
  /**
   * Offline entries grouped by action id; filled once by initialize and only read afterwards.
   */
  private Map<String, List<OfflineMaynstallEntry>> contentToInject = new HashMap<String, List<OfflineMaynstallEntry>>();
  /**
   * Prefix cut from each request's relative URL to obtain the action id used as the key above.
   */
  private String defaultPath = System.getProperty("maynstall.basepath", "/pulse/action/");
  /**
   * Replaced only under this client's lock, and ExecuteRequestJob reads it under the same lock.
   */
  private MaynstallClient delegate;
  /**
   * The settings the delegate was built for, compared with the active settings on each call to
   * decide whether to rebuild.
   */
  private AbstractConnectionSettings currentSettings;
  
  public PulseClient(String host, int port, String scheme) {
    super(host, port, scheme);
    responseTimeout = DelegatingPropertyService.getInstance().getIntegerProperty(
        "com.privavik.pulse.client.action.response.timeout", 
        300000
    );
  }
  
  @Override
  public IMaynstallResponse execute(IMaynstallRequest request) throws HttpErrorResponse, IOException {
    if (!initialized) {
      initialize();
    } else if (!CommunicationsServices.getActiveSettings().equals(currentSettings)) {
      synchronized (this) {
        if (!CommunicationsServices.getActiveSettings().equals(currentSettings)) {
          updateDelegate();
        }
      }
    }
    // With the default prefix, "/pulse/action/getStatus" loses its first 14 characters and looks
    // up "getStatus".
    List<OfflineMaynstallEntry> list = contentToInject.get(request.getRelativeURL().substring(defaultPath.length()));
    if (list != null) {
      for (OfflineMaynstallEntry entry : list) {
        // The first entry whose criteria all match wins, in the order the bundle service listed
        // the entries.
        if (isMatch(request, entry)) {
          m_logger.log(Level.FINE, "Request {0} to offline installer content for {1}", new Object[] { m_reqNo, request });
          IMaynstallResponse response;
          try {
            // The response object is created from the request's declared response class and then
            // filled from the entry's stream; a failure to create it becomes an IOException with
            // the cause attached.
            response = (IMaynstallResponse) request.getResponseClass().newInstance();
          } catch (Throwable e) {
            IOException ioe = new IOException("Error preparing for response [" + request.getResponseClass().getName() + "]");
            ioe.initCause(e);
            throw ioe;
          }
          response.fromWire(entry.openStream());
          return response;
        }
      }
    }
    // With offline mode on, reaching this point means no entry matched, which is logged before
    // falling through to the server.
    if (OfflineInstallerBundleService.getInstance().isEnabled()) {
      m_logger.log(Level.WARNING, "No offline bundle found for {0}", new Object[] {request.getRelativeURL()});        
    }
    // Requests ending in oobdata are neither counted nor logged; the counter is bumped under the
    // lock so concurrent calls get distinct numbers.
    if (!request.getRelativeURL().endsWith("oobdata")) {
      synchronized (this) {
        m_reqNo++;
        m_logger.log(Level.FINE, "Request {0} to Pulse server for {1}", new Object[] { m_reqNo, request });        
      }
    }
    ExecuteRequestJob job = new ExecuteRequestJob(request, responseTimeout);
    // The caller takes the job's monitor before scheduling, and the job needs that monitor to
    // store its result and notify. So the notify cannot happen before getResponse starts waiting;
    // wait releases the monitor to let the job in.
    synchronized (job) {
      job.schedule();
      return job.getResponse();
    }
  }
  
  /**
   * Runs one request on a job thread and hands the result to the waiting caller through fields
   * guarded by the job's own monitor.
   */
  public class ExecuteRequestJob extends Job {

    private IMaynstallRequest request;
    private IMaynstallResponse response;
    private Throwable exception;
    private boolean working = true;
    private int requestTimeout;

    public ExecuteRequestJob(IMaynstallRequest request, int requestTimeout) {
      super("MaynstallClient");
      this.request = request;
      this.requestTimeout = requestTimeout;
      // A system job is not shown to the user in progress views.
      setSystem(true);
    }
    
    @Override
    protected IStatus run(IProgressMonitor monitor) {
      IMaynstallResponse result = null;
      Throwable error = null;
      try {
        MaynstallClient client;
        // Taking the outer client's lock, which updateDelegate holds while replacing the delegate,
        // means the read sees the latest delegate.
        synchronized (PulseClient.this) {
          client = delegate;
        }
        // Every Throwable is caught so that the waiting caller is always released and can rethrow
        // it.
        result = client.execute(request);
      } catch (Throwable e) {
        error = e;
      }
      synchronized (this) {
        response = result;
        exception = error;
        // The flag is cleared after the call so the waiter sees completion even when execute throws.
        working = false;
        notify();
      }
      // OK is returned even on failure because the error reaches the caller through the exception
      // field.
      return Status.OK_STATUS;
    }
    
    public IMaynstallResponse getResponse() throws HttpErrorResponse, IOException {
      synchronized (this) {
        try {
          if (working) {
            // A timeout of zero makes wait block until notified; a spurious wakeup can also end
            // this wait early, which the checks below handle.
            wait(requestTimeout);
          }
          // If nothing has arrived yet, one further 50 ms wait gives a late job a chance before
          // giving up.
          if (exception == null && response == null) {
            wait(50);
            Thread.yield();
          }
          if (exception != null || response != null) {
            // we are good
          } else {
            throw new IOException("No response from Pulse server in " + requestTimeout + "ms for " + request.getRelativeURL());
          }
        } catch (InterruptedException e) {
          throw new RuntimeException("Low-level thread interruption occurred for " + request.getRelativeURL(), e);
        }
        // Exception types the caller declares, plus unchecked ones, are rethrown as they are; any
        // other checked Throwable is wrapped in a RuntimeException.
        if (response == null) {
          if (exception instanceof HttpErrorResponse) {
            throw (HttpErrorResponse) exception;
          } else if (exception instanceof IOException) {
            throw (IOException) exception;
          } else if (exception instanceof RuntimeException) {
            throw (RuntimeException) exception;
          } else if (exception instanceof Error) {
            throw (Error) exception;
          } else {
            throw new RuntimeException("Low-level exception hitting web service for " + request.getRelativeURL(), exception);
          }
        }
        return response;
      }
    }
    
  }
  
  /**
   * An entry with a criteria set applies only to action requests, and then only when every
   * criterion accepts the request data; an empty set matches any action request.
   */
  private boolean isMatch(IMaynstallRequest request, OfflineMaynstallEntry entry) {
    Set<IMaynstallRequestMatchCriterion> criteria = entry.getMatchCriteria();
    if (criteria == null) {
      // no criteria, then it's a match
      return true;
    }
    // we have criteria, every one of them must match
    if (!(request instanceof MaynstallActionRequest)) {
      return false;
    }
    Element requestData = ((MaynstallActionRequest)request).getRequestData();
    for (Iterator<IMaynstallRequestMatchCriterion> iter = criteria.iterator(); iter.hasNext(); ) {
      IMaynstallRequestMatchCriterion matchCriterion = iter.next();
      if (!matchCriterion.isMatch(requestData)) {
        return false;
      }
    }
    return true;
  }

  protected URLConnection openURLConnection(URL url) throws IOException {
    return url.openConnection();
  }

  /**
   * Synchronized with the check at the top, so concurrent first calls build the index and delegate
   * only once; initialized is set only after the delegate exists.
   */
  private synchronized void initialize() {
    if (initialized) {
      return;
    }
    if (OfflineInstallerBundleService.getInstance().isEnabled()) {
      List<OfflineMaynstallEntry> maynstallEntries = OfflineInstallerBundleService.getInstance().getMaynstallContentToInject();
      for (OfflineMaynstallEntry entry : maynstallEntries) {
        String actionId = entry.getAction();
        List<OfflineMaynstallEntry> list = contentToInject.get(actionId);
        if (list == null) {
          list = new ArrayList<OfflineMaynstallEntry>();
          contentToInject.put(actionId, list);
        }
        list.add(entry);
      }
    }
    updateDelegate();
    initialized = true;
  }

  /**
   * Replaces the delegate with one from the first registered provider whose id equals the active
   * library's client id.
   */
  private synchronized void updateDelegate() {
    AbstractConnectionSettings activeSettings = CommunicationsServices.getActiveSettings();
    delegate = null;
    // load the maynstall client providers
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    for (IConfigurationElement configElement : registry.getConfigurationElementsFor(MAYNSTALL_CLIENT_EXTENSION_POINT_ID)) {
      // If creating a matching provider fails, the error is logged and the loop keeps looking at
      // later elements.
      if (activeSettings.getLibrary().getMaynstallClientId().equals(configElement.getAttribute("id"))) {
        try {
          IMaynstallClientProvider provider = (IMaynstallClientProvider) configElement.createExecutableExtension("class");
          delegate = provider.getMaynstallClient(activeSettings);
          break;
        } catch (Exception e) {
          m_logger.log(Level.SEVERE, "Unable to load MaynstallClientProvider: " + configElement.getAttribute("class"), e);
        }
      }
    }
    // When no provider matched or every matching one failed, a plain client using this client's
    // own host, port and scheme is used.
    if (delegate == null) {
      delegate = new MaynstallClient(getHost(), getPort(), getScheme());
      m_logger.log(Level.WARNING, "Unable to access MaynstallClientProvider for communications library " + activeSettings.getLibrary().getMaynstallClientId() + "; using default client");
    }
    // Recording the settings last lets execute detect the next change by equality.
    currentSettings = activeSettings;
  }
  
}
