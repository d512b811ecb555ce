/*
 * Declares the configuration keys for the error page shown when no architectures remain: its
 * title, two message variants, and the labels and descriptions for the quit and continue options.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryWarnNoArchitecturesRemainingKeys extends ConsumedKeySet {

  @KeyMeta(name="no.architectures.remaining.title")
  TextKey TITLE=new TextKey(); 
  
  @KeyMeta(name="no.architectures.remaining.message")
  TextKey MESSAGE=new TextKey();
  
  @KeyMeta(name="no.architectures.remaining.message.download")
  TextKey MESSAGE_DOWNLOAD=new TextKey();

  @KeyMeta(name="no.architectures.remaining.cancel.button")
  TextKey CANCEL_BUTTON=new TextKey(); 
  
  @KeyMeta(name="no.architectures.remaining.quit.description")
  TextKey QUIT_DESCRIPTION=new TextKey();

  @KeyMeta(name="no.architectures.remaining.continue.description")
  TextKey CONTINUE_DESCRPTION=new TextKey();

  @KeyMeta(name="no.architectures.remaining.continue.title")
  TextKey CONTINUE_TITLE=new TextKey(); 

  /**
   * Optional key, so the configuration may omit it. The module checks only whether a value is
   * present, and presence picks MESSAGE_DOWNLOAD over MESSAGE.
   */
  @KeyMeta(name="installer.downloaded.jre", required = false)
  BooleanKey DOWNLOAD_ENABLED=new BooleanKey();  
}
