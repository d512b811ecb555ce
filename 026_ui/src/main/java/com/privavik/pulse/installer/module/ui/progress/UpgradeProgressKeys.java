/*
 * Declares the upgrade.progress title, description and message text keys used by
 * UpgradeProgressModule; each constant is a separate TextKey instance, named through @KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * CodeAnalyzerIgnore
 *
 */
public interface UpgradeProgressKeys extends ConsumedKeySet {

  @KeyMeta(name = "upgrade.progress.title")
  public TextKey TITLE = new TextKey();
  @KeyMeta(name = "upgrade.progress.description")
  public TextKey DESCRIPTION = new TextKey();
  @KeyMeta(name = "upgrade.progress.message")
  public TextKey MESSAGE = new TextKey();

}
