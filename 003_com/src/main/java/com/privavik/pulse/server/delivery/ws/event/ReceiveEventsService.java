/*
 * Serves a web-service request for delivery events. getAuthorization gives the base class the
 * event-receive restriction check for the caller's key, and invokeAuthenticated reads events newer
 * than the client's last sequence ID from the shared EventsService singleton. It returns them with
 * the newest sequence ID and an OK status.
 */
package com.privavik.pulse.server.delivery.ws.event;

import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.event.EventRequest;
import com.privavik.pulse.common.delivery.ws.event.EventResponse;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.metavc.AbstractActionMetaAreaService;

import org.eclipse.core.runtime.Status;

@SuppressWarnings("restriction")
public class ReceiveEventsService
    extends
    AbstractActionMetaAreaService<EventRequest, EventResponse> {

    private static final long serialVersionUID = 7011192832897224052L;

    public ReceiveEventsService() {
        super(EventRequest.class);
    }

    @Override
    protected ClientAuthorization getAuthorization(EventRequest request,
            AuthenticationKey key) {
        // The key decides authorization against the events-receive restriction, with the request
        // passed along, and its answer is returned unchanged.
        return key.isAuthorized(
            AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_EVENTS_RECEIVE,
            request);
    }

    @Override
    protected EventResponse invokeAuthenticated(EventRequest request)
        throws Exception {
        EventResponse response = new EventResponse();
        // Asks for events after the client's previous sequence ID; the third argument carries the
        // client's non-blocking flag.
        EventsService.Events events = EventsService.getInstance().receive(
            request.getPreviousSequenceID(), 200000, request.isNonBlocking());
        // The client can send this latest sequence ID back as its previous sequence ID on the next
        // request.
        response.setLatestSequenceID(events.latestSequenceID);
        response.setEvents(events.events);
        response.setStatus(Status.OK_STATUS);
        return response;
    }

}
