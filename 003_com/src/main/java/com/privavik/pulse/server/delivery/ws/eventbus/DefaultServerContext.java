/*
 * Gives the delivery server services a concrete context with no added behavior.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.server.delivery.api.DeliveryServerContext;

final class DefaultServerContext extends DeliveryServerContext {

}
