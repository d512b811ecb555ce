/*
 * Gives content pages shared defaults. init stores the container and Module and builds a
 * PageToolkit from the module's context provider. The three button labels are read from that
 * provider's IShellBrandingContext on each call. By default a page can be cancelled, does not
 * block shell close, and cancelAndWait does nothing. setPaused only records the flag in a
 * protected field for subclasses to read.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.Platform;

public abstract class BaseContentPage implements IContentPage
{
	private IScopedContextProvider context;
	private IGUIContainer container;
	private PageToolkit toolkit;
	protected boolean pausedByUserInterface = false;
	private Module module;
	
	/**
	 * Call this before any getter. Until then the context, toolkit and module fields are null, so
	 * the label getters throw a NullPointerException and getToolkit returns null.
	 */
	@Override
	public void init( IGUIContainer container, Module module )
	{
		this.container = container;
		this.context = module.getContextProvider(); 
		toolkit = new PageToolkit( context );
		this.module = module;
	}
	
	public PageToolkit getToolkit( )
	{
		return toolkit;
	}
	
	public IGUIContainer getContainer( )
	{
		return container;
	}
	
	public IScopedContextProvider getContextProvider( )
	{
		return context;
	}
	
	public String getBackText( )
	{
		return context.getContext( IShellBrandingContext.class )
			.getBackText( );
	}
	
	public String getCancelText( )
	{
		return context.getContext( IShellBrandingContext.class )
			.getCancelText( );
	}
	
	public String getForwardText( )
	{
		return context.getContext( IShellBrandingContext.class )
			.getForwardText( );
	}
	
	/**
	 * Compares the OS name reported by the Eclipse Platform with this literal; any other value
	 * gives false.
	 */
	protected boolean isMac( )
	{
		return "macosx".equals( Platform.getOS( ) );
	}
	
	@Override
	public boolean canCancel( )
	{
		return true;
	}
	
	@Override
	public boolean blocksShellClose( )
	{
		return false;
	}

	@Override
	public void cancelAndWait( )
	{
	}

	@Override
	public void setPaused( boolean paused )
	{
		this.pausedByUserInterface = paused;
	}

	@Override
	public Module getModule( )
	{
		return module;
	}
	
	/**
	 * Delegates to the stored Module, so init must have run first.
	 */
	protected SequenceResult createJumpResult( String id )
	{
		return getModule( ).createJumpResult( id );
	}
}
