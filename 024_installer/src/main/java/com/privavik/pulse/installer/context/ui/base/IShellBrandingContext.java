/*
 * Supplies the installer shell's branding: title, background, logo and four sizes of window icon,
 * plus layout rectangles for the steps, content, buttons, background and working indicator. It
 * also gives colours, indents, flat-theme flags and the three button labels. Its annotations
 * declare that it depends on the configuration, images and installer-instance contexts and reads
 * the ShellBrandingKeys and ContainerBrandingKeys sets. It is marked available only when
 * satisfied, and it also extends ITransBrandingProvider.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.container.ui.base.ContainerBrandingKeys;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

@ContextMeta( availableIfSatisfied = true )
@ContextConsumer( {
	IConfigurationContext.class,
	IImagesContext.class,
	IInstallerInstanceContext.class
})
@ConfigurationConsumer( {
	ShellBrandingKeys.class, ContainerBrandingKeys.class
})
public interface IShellBrandingContext extends 
	ITypedContext, ITransBrandingProvider
{
	String getInstallerTitle( );
	
	Image getBackgroundImage( );
	
	Image getWindowIcon16( );
	
	Image getWindowIcon32( );
	
	Image getWindowIcon64( );
	
	Image getWindowIcon128( );
	
	Rectangle getStepsBounds( );
	
	Rectangle getContentBounds( );
	
	Rectangle getButtonsBounds( );
	
	Rectangle getBackgroundBounds( );
	
	public Rectangle getWorkingIndicatorBounds( );
	
	Color getButtonsBackgroundColor( );
	
	Color getButtonsForegroundColor( );
	
	int getCommonIndent( );
	
	int getTitleIndent( );
	
	// BaseContentPage reads these three texts for its navigation button labels.
	String getBackText( );
	
	String getCancelText( );
	
	String getForwardText( );
	
	Image getOriginalBackgroundImage( );
	
	void setAlternateBackgroundImages( Image image );
	
	Image getAlternateBackgroundImage( );
	
	boolean isFlatTheme( );
	
	boolean isFlatTitle( );
	
	Color getContentBackgroundColor( );
	
	Color getContentForegroundColor( );
	
	Image getLogoImage( );
	
	boolean isInstaller( );
}
