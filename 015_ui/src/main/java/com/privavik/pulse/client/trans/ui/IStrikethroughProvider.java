/*
 * Tells whether an element should be drawn struck through.
 */
package com.privavik.pulse.client.trans.ui;

public interface IStrikethroughProvider {
    boolean isStrikethrough( Object element );
}
