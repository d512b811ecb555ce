/*
 * Declares the retrieve.progress title, description and message text keys used by
 * RetrieveProgressModule; each constant is a separate TextKey instance, named through @KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * CodeAnalyzerIgnore
 *
 */
public interface RetrieveProgressKeys extends ConsumedKeySet {

  @KeyMeta(name = "retrieve.progress.title")
  public TextKey TITLE = new TextKey();
  @KeyMeta(name = "retrieve.progress.description")
  public TextKey DESCRIPTION = new TextKey();
  @KeyMeta(name = "retrieve.progress.message")
  public TextKey MESSAGE = new TextKey();

}
