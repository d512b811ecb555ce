/*
 * Shows three kinds of notification rows in one table: visible to-do items first, then alerts,
 * then running progress monitors. Callers on any thread change the three lists, each under its own
 * lock. When the number of rows may change they set hasItemChange under the table's lock, and then
 * they call redrawInUIThread. That method queues at most one RedrawRunnable on the display thread.
 * The runnable resizes the table, binds each row to its object and text, and moves the selection
 * index so it follows the object that was selected before. Selecting a single row runs a to-do's
 * click action or passes an alert to the selection delegate.
 */
package com.privavik.pulse.client.trans.ui;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class TransNotificationsTable extends TransTable implements
		ITransAlertsProvider, ITransProgressProvider, ITransToDoProvider {

	class TransToDoItem implements ITransToDoItem {

		private boolean visible;
		private Image image;
		private String message, submessage, tooltip;
		private int number;
		private Runnable onClick;

		public void show(Image image, String message, String submessage,
				String tooltip, int number, Runnable onClick) {
			// Read before the update so only a hidden-to-shown change flags the row set as
			// changed; showing an item that is already visible just repaints its new content.
			boolean forceRefresh = !visible;
			synchronized (todos) {
				visible = true;
				this.image = image;
				this.message = message;
				this.submessage = submessage;
				this.tooltip = tooltip;
				this.number = number;
				this.onClick = onClick;
			}
			if (forceRefresh) {
				synchronized (TransNotificationsTable.this) {
					hasItemChange = true;
				}
			}
			redrawInUIThread();
		}

		public void hide() {
			// Only a shown-to-hidden change removes a row, so hiding an already hidden item only
			// requests a repaint.
			boolean forceRedraw = visible;
			synchronized (todos) {
				visible = false;
			}
			if (forceRedraw) {
				synchronized (TransNotificationsTable.this) {
					hasItemChange = true;
				}
			}
			redrawInUIThread();
		}

		/**
		 * Unlike show, this keeps the message, image and action from the last show and only makes
		 * the item visible again.
		 */
		public void showHidden() {
			if (visible)
				return;

			synchronized (todos) {
				visible = true;
			}
			synchronized (TransNotificationsTable.this) {
				hasItemChange = true;
			}
			redrawInUIThread();
		}

		public boolean isVisible() {
			return visible;
		}

		/**
		 * Hidden items and items without an action ignore clicks.
		 */
		public void clicked() {
			if (visible && onClick != null)
				onClick.run();
		}

		public String getMessage() {
			return message;
		}

		public String getSubMessage() {
			return submessage;
		}

		public Image getImage() {
			return image;
		}

		public int getNumber() {
			return number;
		}

		public String getTooltip() {
			return tooltip;
		}

		/**
		 * Compares by identity against the object bound to the selected row, which RedrawRunnable
		 * keeps pointing at the same object after rows shift.
		 */
		public boolean isSelected() {
			if (context != null && context.selectedIndex >= 0
					&& context.items[context.selectedIndex] != null
					&& context.items[context.selectedIndex].getData() == this) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * A progress row that lives from newProgressMonitor until done removes it from workInProgress.
	 * For example, beginTask("Sync", 50) then worked(20) leaves worked at 20 and remaining at 30.
	 */
	class TransProgressMonitor implements IProgressMonitor,
			ITransProgressMonitor {

		protected long startedAt = System.currentTimeMillis();
		protected double total = 100.0;
		protected double worked = 0.0;
		protected double remaining = 100.0;
		protected boolean canceled = false;
		protected String label = "...";
        protected String details = null;

		public TransProgressMonitor() {
		}

		public void beginTask(String name, int totalWork) {
			this.total = totalWork;
			this.remaining = totalWork;
			this.worked = 0.0;
			// A null or blank name keeps the current label, which starts as "...".
			if (name != null && name.trim().length() > 0)
				this.label = name;
			redrawInUIThread();
		}

		public void done() {
			// Removing the monitor and flagging a change makes the next redraw shrink the table by
			// one row.
			synchronized (workInProgress) {
				workInProgress.remove(this);
			}
			synchronized (TransNotificationsTable.this) {
				hasItemChange = true;
			}
			redrawInUIThread();
		}

		public void internalWorked(double work) {
			this.worked += work;
			this.remaining -= work;
			redrawInUIThread();
		}

		public boolean isCanceled() {
			return canceled;
		}

		public void setCanceled(boolean value) {
			// Only sets the flag; the running task has to poll isCanceled to stop.
			this.canceled = value;
		}

		public void setTaskName(String name) {
			// ignored
		}

		public void subTask(String name) {
			// ignored
		}

		public void worked(int work) {
			this.worked += work;
			this.remaining -= work;
			redrawInUIThread();
		}

		public void setOverallTitle(String title) {
			this.label = title;
			redrawInUIThread();
		}

        public void showDetails(String details) {
            this.details = details;
            redrawInUIThread();
        }
        
        public void hideDetails() {
            this.details = null;
            redrawInUIThread();
        }

		public String getText() {
			return label;
		}

		public double getWorked() {
			return worked;
		}
	}

	/**
	 * The display order of rows follows these lists: to-dos, then alerts, then progress monitors.
	 * Each list is its own lock object.
	 */
	private final List<TransProgressMonitor> workInProgress = new ArrayList<TransProgressMonitor>();
	private final List<TransAlertData> alerts = new ArrayList<TransAlertData>();
	private final List<TransToDoItem> todos = new ArrayList<TransToDoItem>();

	// flags
	protected boolean redrawScheduled = false;
	/**
	 * Set to true whenever the number of rows may have changed. RedrawRunnable reads it and clears
	 * it under the table's lock.
	 */
	public boolean hasItemChange;

	private IAlertSelectionDelegate alertSelectionListener;

	public TransNotificationsTable(String id,
			ITransBrandingProvider brandingProvider, Composite parent,
			Image firstImage, Image secondImage, Image thirdImage, Image fourthImage, IAlertSelectionDelegate alertSelectionListener) {
		super(id, brandingProvider, parent, 4);
		this.alertSelectionListener = alertSelectionListener;
		setRenderer(new TransNotificationsTableRenderer(firstImage, secondImage, thirdImage, fourthImage));
		addSelectionListener(new NotificationsSelectionListener());
	}

	private class NotificationsSelectionListener extends SelectionAdapter {

		/**
		 * Acts only on a single selected row. Rows bound to progress monitors do nothing when
		 * selected.
		 */
		public void widgetSelected(SelectionEvent e) {
			TransTableItem[] selection = getSelection();
			if (selection == null || selection.length != 1)
				return;
			if (selection[0].getData() instanceof TransToDoItem)
				((TransToDoItem) selection[0].getData()).clicked();
            if (selection[0].getData() instanceof TransAlertData)
                alertSelectionListener.alertNotificationSelected((TransAlertData) selection[0].getData()); 
		}

	}

	
	@Override
	public void dispose() {
		super.dispose();
	}

	private class RedrawRunnable implements Runnable {

		public void run() {
			boolean isChanged;
			synchronized (TransNotificationsTable.this) {
				// The scheduled flag is cleared first, so any call made while this run is in
				// progress queues a fresh run instead of being lost.
				redrawScheduled = false;
				isChanged = hasItemChange;
				hasItemChange = false;
			}

			if (isDisposed())
				return;

			if (isChanged) {
				// All three locks are held together so the row count and the row binding see the
				// same list contents.
				synchronized (todos) {
					synchronized (alerts) {
						synchronized (workInProgress) {
							int count = countVisibleTodos(todos)
									+ alerts.size() + workInProgress.size();
							TransTableItem selectedItem = null;
							Object selectedData = null;

							// The selected object is noted before rows are rebound. If an alert
							// sat at row 3 and a to-do becomes visible ahead of it, the alert
							// moves to row 4 and selectedIndex becomes 4.
							int selectedIndex = context.selectedIndex;
							if (selectedIndex >= 0
									&& context.items.length > selectedIndex) {
								selectedItem = context.items[selectedIndex];
								if (selectedItem != null)
									selectedData = selectedItem.getData();
							}

							// The item count is set only when it differs.
							if (getItemCount() != count)
								setItemCount(count);

							if (count > 0) {
								int i = 0;
								for (TransToDoItem action : todos) {
									if (!action.isVisible())
										continue;

									TransTableItem swtItem = getItem(i);
									if (swtItem != null) {
										swtItem.setData(action);
										swtItem.setText(action.getMessage());
										if (selectedData == action)
											context.selectedIndex = i;
									}
									i++;
								}
								for (TransAlertData alert : alerts) {
									TransTableItem swtItem = getItem(i);
									if (swtItem != null) {
										swtItem.setData(alert);
										swtItem.setText(alert.getMessage());
										if (selectedData == alert)
											context.selectedIndex = i;
									}

									i++;
								}
								for (TransProgressMonitor pm : workInProgress) {
									TransTableItem swtItem = getItem(i);
									if (swtItem != null) {
										swtItem.setData(pm);
										swtItem.setText(pm.getText());
										if (selectedData == pm) {
											context.selectedIndex = i;
										}
									}

									i++;
								}
							}
						}
					}
				}
			}

            // The table repaints on every run, even with no change in rows, so updated text or
            // progress still shows.
            setRedraw(true);
            redraw();
		}

		private int countVisibleTodos(List<TransToDoItem> items) {
			int i = 0;
			for (TransToDoItem item : items) {
				if (item.isVisible())
					i++;
			}
			return i;
		}
	}

	/**
	 * Coalesces requests. While a run is queued, further calls return at once.
	 */
	public void redrawInUIThread() {
		synchronized (this) {
			if (redrawScheduled)
				return;
			redrawScheduled = true;
		}

		// Nothing is queued once the widget or its display is disposed.
		if (isDisposed() || getDisplay().isDisposed())
			return;
		getDisplay().asyncExec(new RedrawRunnable());
	}

	public ITransProgressMonitor newProgressMonitor() {
		TransProgressMonitor result = new TransProgressMonitor();
		synchronized (workInProgress) {
			workInProgress.add(result);
		}
		synchronized (this) {
			// Only flags the change. The new row appears on the next redraw request, such as the
			// one beginTask makes.
			hasItemChange = true;
		}
		return result;
	}

	/**
	 * No change is flagged here because the new item starts hidden and takes no row until it is
	 * shown.
	 */
	public ITransToDoItem newToDoItem() {
		TransToDoItem result = new TransToDoItem();
		synchronized (todos) {
			todos.add(result);
		}
		return result;
	}

	public TransAlertData addAlert(int severity, String text, String content,
			double progress, long timestamp, long lifetime, String data) {
		TransAlertData alert = new TransAlertData(severity, text, content,
				progress, timestamp, lifetime, data);
		synchronized (alerts) {
			alerts.add(alert);
		}
		synchronized (this) {
			hasItemChange = true;
		}
		redrawInUIThread();
		return alert;
	}

	public void updateAlert(TransAlertData alert, int severity, String text,
			String content, double progress, long timestamp, long lifetime) {
		// Updating an alert keeps the row count the same, so only a repaint is requested.
		synchronized (alerts) {
			alert.update(severity, text, content, progress, timestamp, lifetime);
		}
		redrawInUIThread();
	}

	public void removeAlert(TransAlertData alert) {
		synchronized (alerts) {
			alerts.remove(alert);
		}
		synchronized (this) {
			hasItemChange = true;
		}
		redrawInUIThread();

	}

	/**
	 * Each item's hide requests its own redraw; redrawInUIThread merges these into one queued run.
	 */
	public void hide() {
		synchronized (todos) {
			for (TransToDoItem todo : todos) {
				todo.hide();
			}
		}
	}

	public void showHidden() {
		synchronized (todos) {
			for (TransToDoItem todo : todos) {
				todo.showHidden();
			}
		}
	}

	/**
	 * Looks for the row bound to the given item by identity. If no row matches, the selection
	 * stays as it was.
	 */
	public void select(ITransToDoItem toDoItem) {
		for (int i = 0; i < context.itemCount; i++)
			if (context.items[i] != null && context.items[i].getData() == toDoItem) {
				context.selectedIndex = i;
				redrawInUIThread();
				break;
			}
	}
}
