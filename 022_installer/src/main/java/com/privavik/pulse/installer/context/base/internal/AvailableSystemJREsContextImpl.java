/*
 * Holds the system JREs found on the machine as a sorted set under one key in the context data,
 * and offers a view of them filtered by architecture. The setter stores the given set as is and
 * the unfiltered getter casts it back, while the filtered getter copies matching entries into a
 * new TreeSet. That TreeSet has no comparator, so its order comes from the natural ordering of
 * JREDescription. Validation always succeeds.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IAvailableSystemJREsContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AvailableSystemJREsContextImpl extends TypedContext implements IAvailableSystemJREsContext
{
   private static String JRES = "jres"; //$NON-NLS-1$
      
   @Override
   public void init( IScopedContextProvider baseProvider, IInstallerContextData baseData ) throws TypedContextInitException
   {
      super.init(baseProvider, baseData);
   }

   public IStatus validate()
   {
      return Status.OK_STATUS;
   }

   @SuppressWarnings("unchecked")
   public SortedSet<JREDescription> getAvailableSystemJREs(JREDescription.JREArchitecture requiredArchitecture)
   {
      SortedSet<JREDescription> allJREs = getAvailableSystemJREs();
      // Returns null rather than an empty set when no JREs are stored, so callers must handle both
      // null and an empty result.
      if( allJREs == null )
         return null;
      
      SortedSet<JREDescription> jres = new TreeSet<JREDescription>();
      Iterator<JREDescription> iter = allJREs.iterator();
      while( iter.hasNext() )
      {
         JREDescription jre = iter.next();
         // Compared with ==, so a JRE is kept only when its architecture is the same object as the
         // required one; a null requirement matches only JREs whose architecture is null.
         if( requiredArchitecture == jre.getArchitecture() )
            jres.add(jre);
      }
      
      return jres;
      
   }

   @SuppressWarnings("unchecked")
   public SortedSet<JREDescription> getAvailableSystemJREs()
   {
      return (SortedSet<JREDescription>)data.getData(JRES);
   }


   public void setAvailableSystemJREs( SortedSet<JREDescription> jres )
   {
      data.setData(JRES, jres);
   }
}
