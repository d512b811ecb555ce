/*
 * Shared string constants: the notification group id, plugin id, runtime properties file name, and
 * key patterns whose two placeholders identify each delivery notification.
 */
package com.privavik.intellij.runtime;

public interface DeliveryIntellijRuntimeConstants {
	String NOTIFICATIONS_GROUP = "SDC-RUNTIME";
	String PLUGIN_ID = "com.privavik.sdc.runtime";
	String CONFIG_FILE = "sdc.runtime.properties";
	String DEBUG_PACKAGE_PLUGIN_DIR = "com.privavik.package.plugin.dir";
	String NOTIFICATION_NAME_PATTERN = "delivery.notification.{0}.{1}";
	String NOTIFICATION_LAST_DISPLAY_PATTERN = "delivery.notification.last.display.{0}.{1}";
	String NOTIFICATION_DISPLAY_COUNT_PATTERN = "delivery.notification.displays.count.{0}.{1}";
}
