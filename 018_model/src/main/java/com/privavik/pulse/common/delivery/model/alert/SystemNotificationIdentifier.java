/*
 * Subtype of AlertIdentifier that Alert writes as a system-notification element. It adds no
 * fields.
 */
package com.privavik.pulse.common.delivery.model.alert;

public class SystemNotificationIdentifier extends AlertIdentifier {
}
