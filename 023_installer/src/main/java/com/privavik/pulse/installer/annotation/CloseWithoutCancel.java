package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a UI panel to be closed without cancelling.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CloseWithoutCancel {
}
