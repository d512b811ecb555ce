/*
 * Label and colour provider that also gives each plotted object an integer value and a date.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.Date;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;

public interface IDatePlotLabelProvider extends ILabelProvider, IColorProvider {
    int getValue( Object object );
    Date getDate( Object object );
}
