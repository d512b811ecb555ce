/*
 * Declares the repair.progress title, description and message text keys used by
 * RepairProgressModule; each constant is a separate TextKey instance, named through @KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * CodeAnalyzerIgnore
 *
 */
public interface RepairProgressKeys extends ConsumedKeySet {

  @KeyMeta(name = "repair.progress.title")
  public TextKey TITLE = new TextKey();
  @KeyMeta(name = "repair.progress.description")
  public TextKey DESCRIPTION = new TextKey();
  @KeyMeta(name = "repair.progress.message")
  public TextKey MESSAGE = new TextKey();

}
