/*
 * Declares the install.progress title, description and message text keys used by
 * InstallProgressModule; each constant is a separate TextKey instance, named through @KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * CodeAnalyzerIgnore
 *
 */
public interface InstallProgressKeys extends ConsumedKeySet {

  @KeyMeta(name = "install.progress.title")
  public TextKey TITLE = new TextKey();
  @KeyMeta(name = "install.progress.description")
  public TextKey DESCRIPTION = new TextKey();
  @KeyMeta(name = "install.progress.message")
  public TextKey MESSAGE = new TextKey();

}
