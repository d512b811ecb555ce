/*
 * Lets the user point at an existing Eclipse installation, validating the typed or browsed path.
 * When the chosen directory holds installations one level down, it also shows up to six clickable
 * suggestion links plus an "and N more" line. getActualEclipseLocationFrom decides what counts as
 * an installation: a directory with a .eclipseproduct marker that is not the product id checked in
 * isPulseExplorer; with recursion, a configuration area whose config.ini names an OSGi framework;
 * and on macOS, a bundle's Contents/Profile or the directory named by its redirect-to-install
 * script. setLocation stores both the resolved directory and the typed path, and
 * getSuggestedLocation prefers the typed path on later visits.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransClickableLabel;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * A page for selecting a location of an existing Eclipse installation.
 */

@SuppressWarnings("restriction")
public class ChooseExistingEclipseDirectoryPage extends AbstractDirectorySelectionPage {
    /**
     * True on macOS, where bundle suffixes, ".app" siblings and redirect scripts are taken into
     * account.
     */
    private static final boolean isMac = "macosx".equals(Platform.getOS());
    /**
     * Holds a path chosen from a suggestion link; while the location still equals it, validate
     * skips the child search so the suggestion list stays on screen.
     */
    public String keepDidYouMeanAroundWhile;
    /**
     * Suggestion paths longer than this many characters are shortened by shortenIfNeeded.
     */
    private static final int TRIM_LENGTH = 70;
    private static final String ECLIPSE_PRODUCT_FILE = ".eclipseproduct";
    /**
     * Its first child is always the title label; suggestion labels are added after it and replaced
     * on each refresh.
     */
    private TransComposite didYouMeanComposite;
    private TransLabel didYouMeanTitle;
    /**
     * Created once in createExtraControls and disposed together with the root composite.
     */
    private Color hyperlinkColor;
	
	/*		instance creation 			*/
	
    public ChooseExistingEclipseDirectoryPage() {
        super(ChooseExistingEclipseDirectoryKeys.TITLE, ChooseExistingEclipseDirectoryKeys.MESSAGE, ChooseExistingEclipseDirectoryKeys.DIRECTORY, ChooseExistingEclipseDirectoryKeys.BROWSE_MESSAGE);
    }
	
	/*		validation, advice			*/
	
    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.installer.module.ui.directory.AbstractDirectorySelectionPage#createExtraControls(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createExtraControls(Composite root) {
        // The suggestion area is added here hidden and spans two columns of the root grid;
        // validate fills it and makes it visible.
        root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        this.didYouMeanComposite = new TransComposite("didyoumean", (ITransBrandingProvider) getContextProvider().getContext(IShellBrandingContext.class), root);
        didYouMeanComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 3;
        didYouMeanComposite.setLayout(layout);
        didYouMeanComposite.setVisible(false);
        
        // Created first so it is child index 0, which validate's cleanup loop skips.
        didYouMeanTitle = new TransLabel((ITransBrandingProvider) getContextProvider().getContext(IShellBrandingContext.class), didYouMeanComposite);
        didYouMeanTitle.setText(getContextProvider().getContext(IConfigurationContext.class).get(ChooseExistingEclipseDirectoryKeys.DID_YOU_MEAN_LABEL));
        
        // The colour is created once per page. A value other than three integers from 0 to 255 falls
        // back to 0,0,220.
        String coldef = getContextProvider().getContext(IConfigurationContext.class).get(ChooseExistingEclipseDirectoryKeys.DID_YOU_MEAN_HYPERLINK_COLOR);
        // For example "0,0,220" splits into three parts, while "0,0" has two and takes the
        // fallback.
        String[] colorComponents = coldef.split(",");
        if (colorComponents.length != 3) {
            InstallLog.sequence().log(Level.WARNING, "existing.eclipse.directory.did.you.mean.hyperlink.color must be specified as <red>,<green>,<blue> but is specified as " + coldef);
            hyperlinkColor = new Color(root.getDisplay(), 0, 0, 220);            
        } else {
            try {
                // Integer.parseInt throws NumberFormatException, a subclass of
                // IllegalArgumentException, and the Color constructor throws
                // IllegalArgumentException for components outside 0 to 255, so both cases reach
                // the catch.
                hyperlinkColor = new Color(Display.getCurrent(), Integer.parseInt(colorComponents[0]),Integer.parseInt(colorComponents[1]),Integer.parseInt(colorComponents[2])); 
            } catch (IllegalArgumentException e) {
                InstallLog.sequence().log(Level.WARNING, "existing.eclipse.directory.did.you.mean.hyperlink.color must be specified as <red>,<green>,<blue> but is specified as " + coldef);
                hyperlinkColor = new Color(root.getDisplay(), 0, 0, 220);
            }
        }
        // Copied to a final local so the anonymous listener can use it; SWT colours hold
        // operating-system resources and are released here when root is disposed.
        final Color createdColor = hyperlinkColor;
        root.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                createdColor.dispose();
            }
        });
    }
    
	/* (non-Javadoc)
	 * @see com.privavik.pulse.installer.module.ui.directory.AbstractDirectorySelectionPage#getSuggestedLocation()
	 */
	@Override
	protected File getSuggestedLocation() {
	    // A path the user picked on an earlier visit wins over the detected directory, so
	    // returning to the page shows what was entered.
	    File candStandalone = getStandaloneEclipseDirectoryContext().getStandaloneUserSelectedPath();
	    if (candStandalone != null) { // we got this one earlier: just return it
	        return candStandalone;
	    }
        File suggestedLocation = getStandaloneEclipseDirectoryContext().getStandaloneEclipseDirectory();
        if ( suggestedLocation == null )
        	return null;
        // On macOS a detected path such as /Applications/Eclipse.app/Contents/Profile is suggested
        // as /Applications/Eclipse.
        return getUserVisibleRepresentationOf(suggestedLocation);
	}

	/**
	 * Stores the supplied location in the standalone Eclipse directory
	 * context. Subclasses can override this method but must ensure the base
	 * class implementation still is being called.
	 * 
	 * @param location
     *            the supplied location
     * @see com.privavik.pulse.installer.module.ui.directory.AbstractDirectorySelectionPage#setLocation(java.lang.String)
	 */
	@Override
	protected void setLocation( String location ) {
	    File userSuppliedLocation = new File(location);
		// Resolving with recursion also accepts configuration areas; the result is null when the
		// path is not an installation, and that null is stored as it is.
		File installLocation = getActualEclipseLocationFrom(userSuppliedLocation,true);
		getStandaloneEclipseDirectoryContext().setStandaloneEclipseDirectory(installLocation);
		getStandaloneEclipseDirectoryContext().setStandaloneUserSelectedPath(userSuppliedLocation);
	}
	
	@Override
	protected boolean validate() {
        // location is the inherited field holding the current entry; each call recomputes both the
        // error message and the suggestion list from it.
        File commonLocation = new File( location );
        
        IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
        String message = null;
        
        // Only the first failing check sets the message, in this order: empty, missing, a file,
        // relative, not an installation; for example, a nonexistent relative path reports not
        // found rather than not absolute.
        if (commonLocation.getPath().length() == 0)
            message = configuration.get( ChooseExistingEclipseDirectoryKeys.ERROR_LOCATION_MISSING );
        else if ( notExists(commonLocation) )
        	message = configuration.get( ChooseExistingEclipseDirectoryKeys.ERROR_LOCATION_NOT_FOUND );
        else if ( commonLocation.exists() && !commonLocation.isDirectory() )
            message = configuration.get( ChooseExistingEclipseDirectoryKeys.ERROR_LOCATION_IS_FILE );
        else if (!commonLocation.isAbsolute())
            message = configuration.get( ChooseExistingEclipseDirectoryKeys.ERROR_LOCATION_NOT_ABSOLUTE );
        else if (getActualEclipseLocationFrom(commonLocation,true) == null)
            message = configuration.get( ChooseExistingEclipseDirectoryKeys.ERROR_LOCATION_NOT_ECLIPSE_DIRECTORY );
        
        boolean gotDirectory = true;
        // If the location still equals the path set by a suggestion link, the list is left as it
        // is; any other value clears the marker so the next directory is searched again.
        if (keepDidYouMeanAroundWhile != null) {
            if (keepDidYouMeanAroundWhile.equals(location)) {
                gotDirectory = false;
            } else {
                keepDidYouMeanAroundWhile = null;
            }
        }
        // The child search runs even when the path itself is a valid installation, so suggestions
        // can appear while message stays null.
        if (gotDirectory && commonLocation.isDirectory()) {
            Collection<String> childEclipses = findChildEclipses(commonLocation);
            if (childEclipses != null && !childEclipses.isEmpty()) {
                gotDirectory = false;
                
                // Index 0 is the title label and is kept; older suggestion labels are disposed
                // before the new ones are added.
                Control[] children = didYouMeanComposite.getChildren();
                if (children.length > 1) {
                    // clean old labels
                    for (int i = 1; i < children.length; i++) {
                        children[i].dispose();
                    }
                }
                int added = 0;
                for (String directory : childEclipses) {
                    // At most six links are added; on the seventh entry a "more" label gets the
                    // remaining count, for example nine children give size minus six, which is 3,
                    // then the loop stops.
                    if (added >= 6) {
                        TransLabel moreMessage = new TransLabel(getToolkit().getBranding(), didYouMeanComposite);
                        
                        moreMessage.setText(MessageFormat.format(getContextProvider().getContext(IConfigurationContext.class).get(ChooseExistingEclipseDirectoryKeys.DID_YOU_MEAN_X_MORE),childEclipses.size()-6)); 
                        break;
                    }
                    // The collection is a TreeSet, so links appear in sorted path order and each
                    // link gets an id from its position.
                    TransClickableLabel directoryLink = new TransClickableLabel("eclipse" + added, getToolkit().getBranding(), didYouMeanComposite);
                    directoryLink.setUnderlined(true);
                    directoryLink.setText(shortenIfNeeded(directory));
                    directoryLink.setForeground(hyperlinkColor);
                    // The link shows the shortened text, but clicking it uses the full path.
                    directoryLink.addSelectionListener(new LocationSelection(directory));
                    added++;
                }
                // Recomputes the layout after children were disposed and added, so the new labels
                // get sizes and positions.
                didYouMeanComposite.layout(true);
                didYouMeanComposite.setVisible(true);
            } 
        }
        // Hides the list when no suggestions apply, including when the entry no longer matches the
        // link the user chose.
        if (gotDirectory && didYouMeanComposite.isVisible()) {
            didYouMeanComposite.setVisible(false);
        }
        // The page is valid only when message is null; a suggestion list alone never blocks it.
        if (message != null) {
            decoratorError.setDescriptionText( message );
            Image image = FieldDecorationRegistry.getDefault().getFieldDecoration( FieldDecorationRegistry.DEC_ERROR ).getImage();
            decoratorError.setImage( image );
            decoratorError.show();
        } else
            decoratorError.hide();
        
        if (message == null)
            return true;
		
        return false;
	}
	
	/**
	 * On macOS "Foo" counts as existing when "Foo.app" exists, matching the suffix-free paths
	 * shown to the user.
	 */
	protected boolean notExists(File location) {
        if (location.exists()) return false;
        if (isMac) {
            return !new File(location.getAbsolutePath()+".app").exists();
        }
        return true;
    }

    /**
     * Finds the first separator at or after index length minus 70 and keeps the text from there
     * behind "..."; backslashes count as slashes only for the search. For example, a 100-character
     * path is kept from the first separator at index 30 or later, and a result of -1 or 0 leaves
     * the path unchanged.
     */
    private String shortenIfNeeded(String directory) {
        if (directory.length() > TRIM_LENGTH) {
            int cutStart = directory.replace('\\','/').indexOf('/', directory.length()-TRIM_LENGTH);
            if (cutStart > 0) {
                directory = "..." + directory.substring(cutStart);
            }
        }
        return directory;
    }

    /**
     * Checks each direct child without the configuration-area check (recurse is false) and returns
     * absolute display paths, sorted and deduplicated by the TreeSet; an unlistable directory
     * gives an empty set.
     */
    private Collection<String> findChildEclipses(File directory) {
        Set<String> childEclipses = new TreeSet<String>();
        File[] children = directory.listFiles();
        if (children == null) {
            // unreadable directory
            return childEclipses;
        }
        for (File child : children) {
            File childEclipse = getActualEclipseLocationFrom(child,false);
            if (childEclipse != null) {
                File representation = getUserVisibleRepresentationOf(childEclipse);
                // On macOS, when the resolved location had no bundle suffix to strip, for example
                // a redirect target, the child's own display path is listed instead, so the entry
                // names what the user sees in the folder.
                if (representation.equals(childEclipse) && isMac) {
                    // on the mac we use the application root
                    representation = getUserVisibleRepresentationOf(child);
                    childEclipses.add(representation.getAbsolutePath());
                } else {
                    childEclipses.add(representation.getAbsolutePath());
                }
            }
        }
        return childEclipses;
    }

    /**
     * Only on macOS, for example /Applications/Eclipse.app/Contents/Profile and
     * /Applications/Eclipse.app both become /Applications/Eclipse; other paths, and every path on
     * other systems, are returned unchanged.
     */
    private File getUserVisibleRepresentationOf(File child) {
        if (isMac) {
            String absolutePath = child.getAbsolutePath();
            if (absolutePath.endsWith(".app/Contents/Profile")) {
                absolutePath = absolutePath.substring(0, absolutePath.length()-".app/Contents/Profile".length());
                return new File(absolutePath);
            } else if (absolutePath.endsWith(".app")) {
                absolutePath = absolutePath.substring(0, absolutePath.length()-4);
                return new File(absolutePath);
            }
        } 
        return child;
    }

    /**
     * Tries the marker file, then the configuration area when recurse is true, then on macOS the
     * bundle profile and the redirect script, returning the first match or null.
     */
    private File getActualEclipseLocationFrom(File candidate, boolean recurse) {
        if (new File(candidate,ECLIPSE_PRODUCT_FILE).exists() && !isPulseExplorer(candidate)) {
            if (isMac && (candidate.getName().endsWith(" Drop-ins"))) {
                // a drop-ins folder holding only two entries is not an installation
                if (candidate.listFiles().length == 2) return null;
            }
            return candidate;
        }
        // A config.ini naming the launcher product returns null at once and skips the macOS
        // checks; load failures are ignored and fall through to those checks.
        if (recurse) {
            // see if we are pointing at config area
            File configFile = new File(candidate,"configuration/config.ini");
            if (configFile.exists()) {
                try {
                    SortedProperties props = new SortedProperties();
                    props.load(configFile);
                    String product = props.getProperty("eclipse.product");
                    if ("com.privavik.pulse2.client.launcher.ui.product".equals(product)) {
                        return null;
                    }
                    if (props.getProperty("osgi.framework") != null) {
                        return candidate;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        if (isMac) {
            File profile;
            // see if we are an application bundle
            if (candidate.getName().endsWith(".app")) {
                // ".app/Contents/Profile".substring(4) is "/Contents/Profile", so Foo.app becomes
                // Foo.app/Contents/Profile, and a plain Foo gets the full suffix; both forms reach
                // the same bundle.
                profile = new File(candidate.getAbsolutePath()+".app/Contents/Profile".substring(4));
            } else {
                profile = new File(candidate.getAbsolutePath()+".app/Contents/Profile");
            }
            if ((new File(profile,ECLIPSE_PRODUCT_FILE).exists()) && !isPulseExplorer(profile)) {
                return profile;
            }
            File redirectToInstall; 
            if (candidate.getName().endsWith(".app")) {
                redirectToInstall = new File(candidate, "Contents/MacOS/redirect-to-install");
            } else {
                redirectToInstall = new File(candidate.getAbsolutePath()+".app/Contents/MacOS/redirect-to-install");
            }
            if (redirectToInstall.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(redirectToInstall));
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (line.startsWith("cd ")) {
                                // Drops the "cd " prefix plus the next character, and the last
                                // character of the trimmed line; for example cd "/opt/eclipse"
                                // yields /opt/eclipse.
                                String dirString = line.substring(4,line.trim().length()-1);
                                File redirectDir = new File(dirString);
                                // The first cd line that names an existing directory that is not
                                // the launcher product wins; other lines are skipped.
                                if (redirectDir.isDirectory() && !isPulseExplorer(redirectDir)) {
                                    return redirectDir;
                                }
                            }
                        }
                    } finally {
                        // The reader is closed in the finally block even when the loop returns
                        // early.
                        br.close();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when config.ini loads and its eclipse.product equals the launcher product
     * id; a missing or unreadable file gives false.
     */
    private boolean isPulseExplorer(File candidate) {
        File configFile = new File(candidate,"configuration/config.ini");
        try {
            SortedProperties props = new SortedProperties();
            props.load(configFile);
            String product = props.getProperty("eclipse.product");
            if (!"com.privavik.pulse2.client.launcher.ui.product".equals(product)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    private IStandaloneEclipseDirectoryContext getStandaloneEclipseDirectoryContext() {
		return getContextProvider()
				.getContext( IStandaloneEclipseDirectoryContext.class );
	}
	
    @Override
    protected void updateLocationAfterBrowse(String answer) {
        File location = new File(answer);
        
        // A browsed macOS bundle or profile path is stored in its suffix-free display form, the
        // same form used for suggestions.
        location = getUserVisibleRepresentationOf(location);
        this.location = location.getAbsolutePath();
    }

    /**
     * Click handler for a suggestion link, carrying the full path that the link stands for.
     */
    private final class LocationSelection extends SelectionAdapter {
        private final String next;

        private LocationSelection(String next) {
            this.next = next;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Sets the marker before revalidating, so validate keeps the current suggestion list
            // visible instead of searching the chosen directory.
            ChooseExistingEclipseDirectoryPage.this.location = next;
            keepDidYouMeanAroundWhile = location;
            directoryText.setText(location);
            validate();
        }
    }

}
