/*
 * Declares the initialize.install title, description and message text keys for the
 * initialize-installer progress module; each constant is its own TextKey instance, named through
 * @KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * CodeAnalyzerIgnore
 *
 */
public interface InitializeInstallerKeys extends ConsumedKeySet {

  @KeyMeta(name = "initialize.install.title")
  public TextKey TITLE = new TextKey();
  @KeyMeta(name = "initialize.install.description")
  public TextKey DESCRIPTION = new TextKey();
  @KeyMeta(name = "initialize.install.message")
  public TextKey MESSAGE = new TextKey();

}
