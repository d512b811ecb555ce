/*
 * Empty marker extending ConsumedKeySet, adding no keys of its own.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;

public interface DeliveryReadBundledResolutionKeys extends ConsumedKeySet
{

}
