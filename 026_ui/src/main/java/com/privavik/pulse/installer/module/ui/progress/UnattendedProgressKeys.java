/*
 * Declares the unattended.progress title, description and message text keys used by
 * UnattendedProgressModule; each constant is a separate TextKey instance, named through @KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * CodeAnalyzerIgnore
 *
 */
public interface UnattendedProgressKeys extends ConsumedKeySet {

  @KeyMeta(name = "unattended.progress.title")
  public TextKey TITLE = new TextKey();
  @KeyMeta(name = "unattended.progress.description")
  public TextKey DESCRIPTION = new TextKey();
  @KeyMeta(name = "unattended.progress.message")
  public TextKey MESSAGE = new TextKey();

}
