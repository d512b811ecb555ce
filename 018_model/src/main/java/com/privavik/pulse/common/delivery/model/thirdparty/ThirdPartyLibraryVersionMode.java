/*
 * Source kinds for a library version; an unset mode reads as UPDATESITE.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

public enum ThirdPartyLibraryVersionMode {
    UPDATESITE, BINARYCONTENT, JETBRAINS;

}
