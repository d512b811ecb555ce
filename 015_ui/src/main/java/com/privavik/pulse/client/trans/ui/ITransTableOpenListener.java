package com.privavik.pulse.client.trans.ui;

/**
 * ITransTableOpenListener listener provides a trans table listener to route
 * non-viewer related activity such as link traversal.
 * 
 */
public interface ITransTableOpenListener {

  /**
   * Method that accepts the entry reference for the TransTable item currently opened.
   * 
   * @param entry the opened item
   */
  void open( TransTableItem entry );

}
