package com.privavik.pulse.server.delivery.extension;

/**
 * Root interface marking a class as a Pulse Delivery Extension.
 */
public interface IDeliveryServerExtension
{
    
}
