/*
 * Empty base type for the identifier an Alert carries. Alert chooses the XML element name from the
 * subtype.
 */
package com.privavik.pulse.common.delivery.model.alert;

public class AlertIdentifier {
}
