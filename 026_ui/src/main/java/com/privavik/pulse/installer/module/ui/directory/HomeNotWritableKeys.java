/*
 * Declares four text configuration keys for a home-not-writable notice: its title, its message,
 * and descriptions for a retry choice and a quit choice.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface HomeNotWritableKeys extends ConsumedKeySet {

  @KeyMeta(name = "home.not.writable.title")
  public static final TextKey TITLE = new TextKey();

  @KeyMeta(name = "home.not.writable.message")
  public static final TextKey MESSAGE = new TextKey();

  @KeyMeta(name = "home.not.writable.retry.description")
  public static final TextKey RETRY_DESCRIPTION = new TextKey();

  @KeyMeta(name = "home.not.writable.quit.description")
  public static final TextKey QUIT_DESCRIPTION = new TextKey();

}
