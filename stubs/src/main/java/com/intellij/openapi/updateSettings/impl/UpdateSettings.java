// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.updateSettings.impl;

/**
 * The user's update settings (channels, ...); the stand-in keeps none.
 */
public class UpdateSettings {
}
