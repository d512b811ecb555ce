package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A page with its title, read from the configuration, above a body that the subclass fills. The
 * body has a one-column grid layout without margins, set off from the title by the branding's
 * title indent.
 */
public abstract class TitledContentPage extends BaseContentPage
{
	private final TextKey titleKey;

	/**
	 * The shell's branding, set when the contents are created.
	 */
	protected IShellBrandingContext branding;

	public TitledContentPage( TextKey titleKey )
	{
		this.titleKey = titleKey;
	}

	@Override
	public Control createContents( Composite parent )
	{
		branding = getContextProvider( ).getContext( IShellBrandingContext.class );
		TransComposite page = new TransComposite( "page", branding, parent, branding.isFlatTheme( ) );
		GridLayout layout = new GridLayout( 1, false );
		layout.marginWidth = layout.marginHeight = 0;
		page.setLayout( layout );

		TransLabel title = getToolkit( ).createDirectLabel( page, getTitle( ), branding.isFlatTheme( ) );
		getToolkit( ).makeBold( title );
		title.setDropEffect( !branding.isFlatTitle( ) );
		if( getOverrideForeground( ) != null )
			title.setOverrideForeground( getOverrideForeground( ) );
		title.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );
		getToolkit( ).adjustForFullWidth( title );

		TransComposite body = new TransComposite( "pagebody", branding, page, branding.isFlatTheme( ) );
		GridData bodyData = new GridData( SWT.FILL, SWT.FILL, true, true );
		bodyData.verticalIndent = branding.getTitleIndent( );
		body.setLayoutData( bodyData );
		GridLayout bodyLayout = new GridLayout( 1, false );
		bodyLayout.marginWidth = bodyLayout.marginHeight = 0;
		body.setLayout( bodyLayout );
		createBodyContents( body );
		return page;
	}

	/**
	 * Fills the page's body below the title.
	 */
	protected abstract void createBodyContents( Composite body );

	/**
	 * The page's title as the configuration gives it.
	 */
	public String getTitle( )
	{
		return getContextProvider( ).getContext( IConfigurationContext.class ).get( titleKey );
	}

	/**
	 * The branded content foreground for text the page draws itself, null where the shell keeps
	 * its own: as the shell, only when a steps panel is shown and the color is configured.
	 */
	protected Color getOverrideForeground( )
	{
		IShellBrandingContext shellBranding = getContextProvider( ).getContext( IShellBrandingContext.class );
		if( !shellBranding.isInstaller( ) )
			return null;
		return shellBranding.getContentForegroundColor( );
	}
}
