/*
 * Keeps a group of TransRadio controls mutually exclusive, and enables the controls linked to a
 * radio only while that radio is selected. It listens for selection and disposal on each managed
 * radio. On a selection it leaves the source radio selected, deselects every other radio, and sets
 * the enabled state of each radio's linked controls. Its setSelection drives the same path from
 * code, without firing the radios' own listeners.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class TransRadioManager implements SelectionListener, DisposeListener
{

	private Map<TransRadio, Control[]> radioButtons = new HashMap<TransRadio, Control[]>();

	public void addManagedRadio(TransRadio radio)
	{
		// Registered with no linked controls; calling this after setEnablementControls for the
		// same radio resets its controls to null.
		radioButtons.put(radio, null);
		radio.addSelectionListener(this);
		radio.addDisposeListener(this);
	}

	public void widgetDisposed(DisposeEvent e)
	{
		// Removing the disposed radio keeps later selections from touching it.
		radioButtons.remove(e.widget);
	}

	public void widgetSelected(SelectionEvent e)
	{
		for (TransRadio radio : radioButtons.keySet())
		{
			if (radio == e.widget)
			{
				setControlEnablementFor(radio, true);
			}
			else
			{
				radio.setSelection(false);
				setControlEnablementFor(radio, false);
			}
		}
	}

	private void setControlEnablementFor(TransRadio radio, boolean enabled)
	{
		// A null array means no linked controls; otherwise each control is enabled only when the
		// radio itself is enabled and enabled is true.
		Control[] controls = radioButtons.get(radio);
		if (controls != null)
			for (Control control : controls)
				control.setEnabled(radio.isEnabled() && enabled);
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
		widgetSelected(e);
	}

	public void setEnablementControls(TransRadio radio, Control... controls)
	{
		// Also puts the radio in the map if it was absent, but without adding the selection and
		// dispose listeners that addManagedRadio adds.
		radioButtons.put(radio, controls);
	}

	public void setSelection(TransRadio widget)
	{
		// widgetSelected only compares event.widget against the managed radios, so the other
		// fields set here do not affect the outcome.
		widget.setSelection(true);
		Event event = new Event();
		event.button = 1;
		event.display = widget.getDisplay();
		event.doit = true;
		event.time = 1;
		event.widget = widget;
		event.x = widget.getBounds().x;
		event.y = widget.getBounds().y;
		SelectionEvent selectionEvent = new SelectionEvent(event);
		widgetSelected(selectionEvent);
	}
}
