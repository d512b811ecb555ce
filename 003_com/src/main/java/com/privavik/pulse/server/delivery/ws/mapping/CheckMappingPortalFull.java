/*
 * Servlet whose GET replies with the text PORTALFULL, through CheckMappingServlet.
 */
package com.privavik.pulse.server.delivery.ws.mapping;

import com.privavik.pulse.common.delivery.model.runtime.WSType;

public class CheckMappingPortalFull extends CheckMappingServlet {

    private static final long serialVersionUID = -5155834313559225730L;

    public CheckMappingPortalFull() {
        super(WSType.PORTALFULL);
    }
}
