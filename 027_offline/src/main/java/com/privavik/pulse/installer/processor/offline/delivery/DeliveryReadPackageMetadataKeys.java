/*
 * Empty ConsumedKeySet marker, named by the metadata processor's @ConfigurationConsumer
 * annotation.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;

public interface DeliveryReadPackageMetadataKeys extends ConsumedKeySet
{

}
