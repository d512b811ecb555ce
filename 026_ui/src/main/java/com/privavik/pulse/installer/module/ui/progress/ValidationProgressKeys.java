/*
 * Declares the validation.progress title, description and message text keys used by
 * ValidationProgressModule; each constant is a separate TextKey instance, named through @KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * CodeAnalyzerIgnore
 *
 */
public interface ValidationProgressKeys extends ConsumedKeySet {

  @KeyMeta(name = "validation.progress.title")
  public TextKey TITLE = new TextKey();
  @KeyMeta(name = "validation.progress.description")
  public TextKey DESCRIPTION = new TextKey();
  @KeyMeta(name = "validation.progress.message")
  public TextKey MESSAGE = new TextKey();

}
