/*
 * Checks that TransTable keeps its selection attached to the item, not the index, when rows are
 * removed.
 */
package com.privavik.pulse.client.trans.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class TransTableTest {

    @Test
    void removingRowsKeepsTheSelectionOnItsItem() {
        Shell shell = new Shell(Display.getDefault());
        try {
            TransTable table = new TransTable("table", null, shell, SWT.NONE);
            for (int i = 0; i < 3; i++) {
                new TransTableItem(table, SWT.NONE).setText("row " + i);
            }
            table.select(new int[] { 2 });
            // Removing row 0 shifts "row 2" to index 1, and the selection must follow it.
            table.remove(0);
            assertEquals("row 2", table.getSelection()[0].getText());
            // Index 1 is now the selected row, so removing it leaves nothing selected.
            table.remove(new int[] { 1 });
            assertEquals(0, table.getSelection().length);
        } finally {
            shell.dispose();
        }
    }
}
