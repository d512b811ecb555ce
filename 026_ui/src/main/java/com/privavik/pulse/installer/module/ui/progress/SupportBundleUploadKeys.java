/*
 * Declares the upload.support.bundle title, message and description text keys. Unlike the sibling
 * key sets, the message key is declared before the description key.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * CodeAnalyzerIgnore
 *
 */
public interface SupportBundleUploadKeys extends ConsumedKeySet {

  @KeyMeta(name = "upload.support.bundle.title")
  public TextKey TITLE = new TextKey();
  @KeyMeta(name = "upload.support.bundle.message")
  public TextKey MESSAGE = new TextKey();
  @KeyMeta(name = "upload.support.bundle.description")
  public TextKey DESCRIPTION = new TextKey();

}
