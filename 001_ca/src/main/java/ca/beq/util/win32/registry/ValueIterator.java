/*
 * Walks a registry key's values, passing each name from the native getNext to
 * RegistryKey.getValue. As in KeyIterator, m_index and m_count are never assigned in Java, so
 * hasNext relies on native code to set them, and finalize calls the native dispose.
 */
package ca.beq.util.win32.registry;

import java.util.Iterator;

public class ValueIterator implements Iterator
{
   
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
   
   public ValueIterator(RegistryKey key)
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
      return m_key.getValue(getNext());
   }

   native String getNext();
   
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
