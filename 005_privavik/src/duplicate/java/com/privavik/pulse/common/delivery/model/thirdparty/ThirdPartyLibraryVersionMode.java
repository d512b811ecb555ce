/*
 * Two third-party library version modes; no fields or behavior.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

public enum ThirdPartyLibraryVersionMode {
    UPDATESITE,
    BINARYCONTENT;
}
