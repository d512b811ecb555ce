/*
 * A checked CoreException whose only content is the IStatus given to its constructor.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class UserNotFoundException extends CoreException {

   private static final long serialVersionUID = -8903279105881110153L;

   public UserNotFoundException(IStatus status) {
      super(status);
   }

}
