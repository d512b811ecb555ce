/*
 * Registry exception carrying a Win32 error code, with a message built from the native lookupError
 * text plus the code; the no-argument constructor leaves the code at 0.
 */
package ca.beq.util.win32.registry;

public class Win32Exception extends RegistryException
{
   private static final long serialVersionUID = 3257848800692287811L;

   public Win32Exception()
   {
      super();
   }
   
   public Win32Exception(int errCode)
   {
      super(lookupError(errCode) + " errorCode: " + errCode);
      this.errCode = errCode;
   }
   
   private static native String lookupError(int errCode);
   
   public int getErrCode()
   {
      return errCode;
   }

   private int errCode;
   
}
