/*
 * Declares a read-only authentication result: user ids, an anonymous flag, and blueprint ids with
 * sets of extra software ids for two separate cases.
 */
package com.privavik.pulse.installer.context.base;

import java.util.Set;

public interface IAuthenticationResponse {
    public int getUserDBID();
    public String getUserLoginID();
    public boolean isAnonymous();
    public String getInvitationBlueprintID();
    public Set<Integer> getInvitationExtraSoftwareIDs();
    public String getDirectLaunchBlueprintID();
    public Set<Integer> getDirectLaunchExtraSoftwareIDs();
}
