/*
 * Walks a registry key's subkeys, turning each name from the native getNext into a RegistryKey on
 * the parent's machine and root. Java code never assigns m_index or m_count, so hasNext relies on
 * native code to set them.
 */
package ca.beq.util.win32.registry;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class KeyIterator implements Iterator
{
   
   /**
    * Loads the native library before any native method here is called; a failure is only printed.
    */
   static
   {
      try 
      {
         RegistryKey.initialize();
      } catch (RegistryException e)
      {
         e.printStackTrace();
      }
   }
   
   private final native void initializeFields();
   
   RegistryKey m_key;
   int m_index;
   long m_hkey;
   int m_maxsize;
   int m_count;
   
   public KeyIterator(RegistryKey key)
   {
      m_key = key;
      initializeFields();
   }
   
   public boolean hasNext()
   {
      return m_index < m_count;
   }

   public Object next()
   {
      if (!hasNext())
         throw new NoSuchElementException();
      RegistryKey result = new RegistryKey(m_key.m_Machine, m_key.getRootKey(), m_key.makePath(getNext()));
      result.setArchMask(m_key.m_archMask);
      return result;
   }

   private native String getNext();
   
   public void remove()
   {
      throw new UnsupportedOperationException("The remove operation is not supported by this Iterator");
   }
   
   protected native void dispose();
   
   protected void finalize() throws Throwable
   {
      dispose();
      super.finalize();
   }
   
}
