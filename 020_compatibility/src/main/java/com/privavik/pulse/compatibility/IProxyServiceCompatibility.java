/*
 * Thin static pass-throughs to an IProxyService, plus getProxyDataForHost, which gathers the
 * service's per-type proxy settings for one host into a single array.
 */
package com.privavik.pulse.compatibility;

import java.net.URI;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;

public class IProxyServiceCompatibility {
	
	public static IProxyData[] select(IProxyService service, URI uri) {
		return service.select(uri);
	}
	
	public static void setSystemProxiesEnabled(IProxyService service, boolean enabled) {
		service.setSystemProxiesEnabled(enabled);
	}
	
	public static boolean hasSystemProxies(IProxyService service) {
		return service.hasSystemProxies();
	}

	public static boolean isSystemProxiesEnabled(IProxyService service) {
		return service.isSystemProxiesEnabled();
	}

    /**
     * Asks the service for HTTP, HTTPS and SOCKS data for the host and returns the non-null
     * entries ordered HTTP, HTTPS, SOCKS; with only HTTPS and SOCKS configured, for example, it
     * returns those two in that order. Returns an empty array when none exist, and null after
     * logging a warning when a native library is missing, so callers must handle both cases.
     */
    public static IProxyData[] getProxyDataForHost(IProxyService service, String host) {
        try
        {
            // The TreeSet orders entries by type rank, and entries of equal rank count as
            // duplicates; that cannot happen here because each type is queried once.
            SortedSet dataSet = new TreeSet(new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    return getValue(((IProxyData) arg0).getType()) - getValue(((IProxyData) arg1).getType());
                  }
                 
                  private int getValue(String type)
                  {
                    if (IProxyData.HTTP_PROXY_TYPE.equals(type))
                      return 1;
                    if (IProxyData.HTTPS_PROXY_TYPE.equals(type))
                      return 2;
                    if (IProxyData.SOCKS_PROXY_TYPE.equals(type))
                      return 3;
     
                    throw new IllegalArgumentException("Proxy type " + type + " is not supported.");
                  }
            });

            String[] types = {
                        IProxyData.HTTP_PROXY_TYPE, 
                        IProxyData.HTTPS_PROXY_TYPE, 
                        IProxyData.SOCKS_PROXY_TYPE};

            for (String type : types) {
                IProxyData data = service.getProxyDataForHost(host, type);
                if(data != null) 
                    dataSet.add(data);
            }

            if(dataSet.isEmpty()) 
                return new IProxyData[0];

            return (IProxyData[]) dataSet.toArray(new IProxyData[dataSet.size()]);
        } catch (UnsatisfiedLinkError e) {
            Logger.getLogger(IProxyServiceCompatibility.class.getName()).log(Level.WARNING, 
                    "Could not find companion library.", e);
            return null;
        }
    }
}
