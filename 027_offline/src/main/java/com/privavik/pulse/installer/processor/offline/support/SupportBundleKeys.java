package com.privavik.pulse.installer.processor.offline.support;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyDesc;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Settings read by the support bundle processor. The base directory is matched case-insensitively,
 * and any other value selects the temporary directory.
 */
public interface SupportBundleKeys extends ConsumedKeySet {
  
  /**
   * The bundle's prefix for its file name
   */
  @KeyMeta(name = "support.bundle.prefix")
  TextKey BUNDLE_PREFIX = new TextKey();
  
  /**
   * The base directory in which the support bundle is created - 'temp' or 'home'
   */
  @KeyMeta(name = "support.bundle.base.directory")
  @KeyDesc("One of 'temp' or 'home' for the user's temporary or home directories, respectively.")
  TextKey BUNDLE_BASE_DIRECTORY = new TextKey();

}
