/*
 * Sends delivery-server web service requests through a Maynstall client and turns the replies into
 * typed response objects. Each instance holds the login key, client version and expiry callback
 * that invoke() uses. The shared instance has no client of its own and uses the global one from
 * MaynstallActionServices, while clientFor() builds an instance tied to a given client.
 * setClientVersion() must be called before any invoke(), and setAuthentication() before any
 * authenticated request. The hasAuthorizationFor() checks read the restrictions of the stored key.
 */
package com.privavik.pulse.client.delivery.ws;

import com.privavik.pulse.client.delivery.ws.internal.MaynstallDeliveryWebServiceRequest;
import com.privavik.pulse.client.delivery.ws.internal.MaynstallDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IStreamingWebServiceResponse;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.osgi.framework.Version;

/**
 * A facade class for accessing the web services at the Delivery Server.
 */
public class DeliveryWebServiceClient {
   
    /**
     * The main Delivery WebService Client instance.
     */
    private static DeliveryWebServiceClient instance = new DeliveryWebServiceClient(null);
    
    /**
     * A default Delivery URI provider, set through the
     * {@link #initializeDefaultURIProvider(IDeliveryURIProvider)} method.
     */
    private static IDeliveryURIProvider defaultUriProvider;
    
    public static DeliveryWebServiceClient getInstance(){
        return instance;
    }
    
    private IDeliveryURIProvider uriProvider;
    private AuthenticationKey authentication;
    private Version clientVersion;
    private IClientExpirationCallback clientExpirationCallback;
    /**
     * Null for the shared instance; invoke() and setNumberOfAttempts() then look up the global
     * client on every call.
     */
    private MaynstallClient client;
    
    private DeliveryWebServiceClient(MaynstallClient client) {
        this.client = client;
    }
    
    public static DeliveryWebServiceClient clientFor(MaynstallClient client) {
        if (client == null) {
            throw new NullPointerException("client must be supplied");
        }
        DeliveryWebServiceClient dcl = new DeliveryWebServiceClient(client);
        
        client.setData(dcl);
        
        return dcl;
    }
    
    public void setClientVersion(Version clientVersion) {
        this.clientVersion = clientVersion;
    }
    
    /**
     * Validation failures at the top are thrown directly. Anything failing inside the try is
     * wrapped in a WebServiceException that names the request path. A non-IO failure whose message
     * marks an expired client also fires the expiration callback first.
     */
    @SuppressWarnings("unchecked")
    public <T extends IDeliveryWebServiceResponse> T invoke(DeliveryWebServiceRequest<T> request) throws DeliveryException {
        if (request instanceof AuthenticatedWebServiceRequest) {
            if (authentication == null) {
                throw new WebServiceException("You must log in prior to using this request");
            }
            AuthenticatedWebServiceRequest authenticatedRequest = (AuthenticatedWebServiceRequest)request;
            // The key is set on the caller's own request object, so that object keeps it after
            // this call.
            authenticatedRequest.setAuthentication(authentication);
        }
        
        if(clientVersion == null){
            throw new WebServiceException("A client version must be set on the DeliveryWebServiceClient before calling invoke(DeliveryWebServiceRequest<T>)");
        }
        request.setClientVersion(clientVersion);
        T response = null;
        try {
            
            MaynstallDeliveryWebServiceRequest<T> r = new MaynstallDeliveryWebServiceRequest<T>(request);
            MaynstallClient c = client;
            if (c == null) {
                c = MaynstallActionServices.getInstance().getMaynstallClient();
            }
            MaynstallDeliveryWebServiceResponse mr = (MaynstallDeliveryWebServiceResponse) c.execute(r);
            // A streaming response type gets the raw input stream and its length instead of being
            // unmarshalled, unless the server sent a standard response, which is parsed like any
            // other. The stream is not closed here; the response object takes it over.
            if (IStreamingWebServiceResponse.class.isAssignableFrom(request.getResponseClass())
                    && !mr.isStandardSDCResponse()) {
                // The response class needs an accessible no-argument constructor; otherwise the
                // reflection failure is caught and wrapped below.
                IStreamingWebServiceResponse ir = (IStreamingWebServiceResponse) request.getResponseClass().newInstance();
                ir.setStream(mr.getInputStream(), mr.getLength());
                response = (T)ir;
            } else {
                InputStream ins = mr.getInputStream();
                try {
                    response = (T)DeliveryMarshaller.getInstance().unmarshalFromInputStream(request.getResponseClass(), ins, false);
                } finally {
                    // Closed even when unmarshalling fails.
                    ins.close();
                }
            }
            
        } catch(IOException e) {
            throw new WebServiceException("Error communicating with web service at ["
                    + request.getWSRelativePath() + "]", e);
        } catch(Throwable t){
            if(clientExpirationCallback!=null && isExpiredClientException(t))
                clientExpirationCallback.clientHasExpired();
            throw new WebServiceException("Failure invoking web service at ["
                    + request.getWSRelativePath() + "]", t);
        }
        
        return response;
    }
    
    /**
     * Only the top-level message is searched for the EXPIRED_CLIENT marker; causes are not
     * examined, and a null message counts as not expired.
     */
    public static boolean isExpiredClientException(Throwable t){
        if(t.getMessage()!=null && t.getMessage().indexOf("EXPIRED_CLIENT")>-1) return true;
        return false;
    }
    
    public void setAuthentication(AuthenticationKey authentication){
        this.authentication = authentication;
    }    
    
    public AuthenticationKey getAuthentication(){
        return authentication;
    }
    
    public void setClientExpirationCallback(IClientExpirationCallback callback){
        this.clientExpirationCallback = callback;
    }
    
    /**
     * Determines whether this instance is authenticated with
     * Delivery server.
     */
    public boolean isAuthenticated(){
        if(authentication!=null) return true;
        return false;
    }
    
    /**
     * Determines if this client session has authorization to take actions restricted by the passed in restriction type
     */
    public boolean hasAuthorizationFor(AuthenticationRestriction.AuthenticationRestrictionType restriction) {
        // A key with a null restriction list is unrestricted and passes every check, while a
        // non-null but empty list grants nothing.
        if(!isAuthenticated()) return false;
        if(authentication.getRestrictions() == null) return true; // unrestricted key
        for(AuthenticationRestriction r : authentication.getRestrictions()) {
            if(r.getRestrictTypeEnum() == restriction) return true;
        }
        return false;
    }
    
    /**
     * A restriction of the requested type grants access when its ID equals theID or when its ID is
     * null, which covers every ID. Example: a restriction of type A with ID null allows A for any
     * ID, while type A with ID "x" allows only "x".
     */
    public boolean hasAuthorizationFor(AuthenticationRestriction.AuthenticationRestrictionType restriction, String theID) {
        if(!isAuthenticated()) return false;
        if(authentication.getRestrictions() == null) return true; // unrestricted key
        
        for(AuthenticationRestriction r : authentication.getRestrictions()) {
            if (r.getRestrictTypeEnum() == restriction && theID.equals(r.getRestrictID())) {
                return true;
            } else if(r.getRestrictTypeEnum() == restriction && r.getRestrictID()==null){
                return true;
            }
        }
        return false;
    }
    
    public static IDeliveryURIProvider getDefaultURIProvider(){
        return defaultUriProvider;
    }
    
    /**
     * Initializes the default URI provider.
     * @param provider The default Delivery URI provider.
     */
    public static void initializeDefaultURIProvider(IDeliveryURIProvider provider){
        DeliveryWebServiceClient.defaultUriProvider = provider;
    }
       
    /**
     * Returns only this instance's own provider, with no fallback to the static default.
     */
    public IDeliveryURIProvider getURIProvider(){
        return uriProvider;
    }
    
    public void setURIProvider(IDeliveryURIProvider provider){
        this.uriProvider = provider;
    }
    
	/**
	 * Changes the retry setting on the underlying Maynstall client, which for the shared instance
	 * is the global client.
	 */
	public void setNumberOfAttempts(int attempts) {
		MaynstallClient c = this.client;
		if (c == null) {
			c = MaynstallActionServices.getInstance().getMaynstallClient();
		}
		c.setAttemptsOnConnectError(attempts);
	}
}
