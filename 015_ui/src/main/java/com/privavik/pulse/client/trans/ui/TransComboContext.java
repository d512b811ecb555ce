/*
 * Holds the item list, selection, hover and scroll state that TransCombo and its popup
 * TransComboList read and update together.
 */
package com.privavik.pulse.client.trans.ui;

public class TransComboContext {
    public final TransCombo combo;

    // Popup List control
    public TransComboList comboList;
    
    public int verticalItemShift = 0;
    public TransComboItem[] items;
    public int itemCount = 0;
    /**
     * -1 means nothing is selected.
     */
    public int selectedIndex = -1;
    public int hoveringIndex = -1;
    public double scrollingLocation = 0;

    /**
     * Left inset in pixels for the selected item's text in the combo.
     */
    public int textIndent = 6;

    public int horizontalItemShift = 0;
    
    public int visibleItems = 0;
    

    TransComboContext(TransCombo combo) {
        this.combo = combo;
    }
}
