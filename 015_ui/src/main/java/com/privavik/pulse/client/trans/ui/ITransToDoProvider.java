package com.privavik.pulse.client.trans.ui;

/**
 * Shows to-do items, hidden until shown.
 */
public interface ITransToDoProvider {

	ITransToDoItem newToDoItem();

	void hide();

	void showHidden();

	void select(ITransToDoItem toDoItem);
}
