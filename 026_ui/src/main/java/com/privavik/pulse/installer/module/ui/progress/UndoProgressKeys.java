/*
 * Declares the undo.progress title, description and message text keys used by UndoProgressModule;
 * each constant is a separate TextKey instance, named through @KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * CodeAnalyzerIgnore
 *
 */
public interface UndoProgressKeys extends ConsumedKeySet {

  @KeyMeta(name = "undo.progress.title")
  public TextKey TITLE = new TextKey();
  @KeyMeta(name = "undo.progress.description")
  public TextKey DESCRIPTION = new TextKey();
  @KeyMeta(name = "undo.progress.message")
  public TextKey MESSAGE = new TextKey();

}
