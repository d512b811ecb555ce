package com.privavik.pulse.installer.module.ui.result;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class BrowserServices {

	// the current web browser used.
	protected static String webBrowser = null;

	// true while a browser started by openWebBrowser is still running
	protected static boolean webBrowserOpened = false;

	private static final String NOHUP_PATH = "/usr/bin/nohup";
	private static final String XDG_OPEN = "/usr/bin/xdg-open";

	/**
	 * Show a web page in an external browser.
	 * 
	 * @param url
	 *            the page to show
	 */
	public static void openURL( final URL url ) throws IOException {

		// normalize file URLs to the "file:///<path>" form
		String urlString = url.toString( );
		if ( urlString.startsWith( "file:" ) ) {
			String path = urlString.substring( 5 );
			while ( path.startsWith( "/" ) ) {
				path = path.substring( 1 );
			}
			urlString = "file:///" + path;
		}
		final String localHref = urlString;

		// Must be called on the SWT UI thread, because getCurrent returns null elsewhere and the
		// error dialog needs this display.
		final Display d = Display.getCurrent( );

		// Specialized browser open for certain operating systems
		if ( "win32".equals( Platform.getOS( ) ) ) {
			Program.launch( localHref );
		} else if ( "macosx".equals( Platform.getOS( ) ) ) {
			Runtime.getRuntime( ).exec(
					new String[] { "/usr/bin/open", localHref } );
		} else if ( new File( XDG_OPEN ).isFile( ) ) {
			// Only spaces are encoded; every other character reaches xdg-open unchanged.
			String encodedHref = urlEncodeForSpaces( localHref.toCharArray( ) );
			Runtime.getRuntime( ).exec(
					new String[] { "/usr/bin/xdg-open", encodedHref } );
		} else {
			// launch the browser from a separate thread and wait for it there
			new Thread( "launcher" ) {
				public void run( ) {
					try {
						// modify href to URLEncode spaces
						String encodedHref =
								urlEncodeForSpaces( localHref.toCharArray( ) );
						// an open command has already been issued
						Process p = null;
						String remoteBrowser = null;
						// While the first browser process is alive, later URLs go to it through
						// -remote instead of starting another.
						synchronized ( BrowserServices.class ) {
							if ( webBrowserOpened ) {
								remoteBrowser = webBrowser;
							} else {
								// issue the first call to start the browser
								p = openWebBrowser( encodedHref );
								webBrowserOpened = true;
							}
						}
						if ( remoteBrowser != null ) {
							Runtime.getRuntime( ).exec(
									new String[] {
											remoteBrowser,
											"-remote",
											"openURL("
													+ encodedHref
													+ ")" } );
						} else {
							try {
								if ( p != null ) {
									p.waitFor( );
								}
							} catch ( InterruptedException e ) {
								openWebBrowserError( d );
							} finally {
								// Cleared when the process exits or the wait is interrupted, so
								// the next call starts a new browser.
								synchronized ( BrowserServices.class ) {
									webBrowserOpened = false;
								}
							}
						}
					} catch ( IOException e ) {
						openWebBrowserError( d );
					}
				}

			}.start( );
		}

	}

	/**
	 * Replaces spaces with %20 for browsers on non windows environments.
	 * 
	 * @param input
	 *            the characters to encode
	 * @return the encoded string
	 */
	static String urlEncodeForSpaces( char[] input ) {
		// For example "a b.html" becomes "a%20b.html".
		StringBuffer filtered = new StringBuffer( input.length );
		for ( int i = 0; i < input.length; i++ ) {
			if ( input[i] == ' ' ) {
				filtered.append( "%20" );
			} else {
				filtered.append( input[i] );
			}
		}
		return filtered.toString( );
	}

	/**
	 * The following code is used to open the default web browser. The algorithm
	 * goes as follows. 1. If no browser has been chosen yet, try to use firefox
	 * to launch the web page. 2. If the firefox browser fails to open, try to
	 * use mozilla. 3. If the mozilla browser fails to open, try to use
	 * netscape. 4. If the netscape browser fails to open, rethrow the
	 * exception.
	 * 
	 * @param webPage
	 *            The web page to open.
	 * @return A Process object for the browser.
	 * @exception IOException
	 *                Thrown if no web browsers are available on the system.
	 * @see Process
	 */
	static synchronized Process openWebBrowser( String webPage )
			throws IOException {
		Process p = null;

		// Under nohup the browser ignores hangups, so it keeps running after the installer exits.
		boolean useNohup = nohupExists( );

		// webBrowser keeps the last candidate tried, so after firefox fails once, later calls go
		// straight to mozilla or netscape.
		try {
			// try first to use firefox
			if ( webBrowser == null ) {
				webBrowser = "firefox";
				if ( useNohup ) {
					p =
							Runtime.getRuntime( ).exec(
									new String[] { NOHUP_PATH, webBrowser,
											webPage } );
				} else {
					p =
							Runtime.getRuntime( ).exec(
									new String[] { webBrowser, webPage } );
				}
			}
		} catch ( IOException e ) {
			p = null;
			// A failed exec moves to the next candidate, which the block below then tries.
			webBrowser = "mozilla";
		}

		// try mozilla if firefox is not available
		if ( p == null ) {
			try {
				if ( useNohup ) {
					p =
							Runtime.getRuntime( ).exec(
									new String[] { NOHUP_PATH, webBrowser,
											webPage } );
				} else {
					p =
							Runtime.getRuntime( ).exec(
									new String[] { webBrowser, webPage } );
				}
			} catch ( IOException e ) {
				p = null;
				webBrowser = "netscape";
			}
		}

		// try netscape if mozilla is not available
		if ( p == null ) {
			try {
				if ( useNohup ) {
					p =
							Runtime.getRuntime( ).exec(
									new String[] { NOHUP_PATH, webBrowser,
											webPage } );
				} else {
					p =
							Runtime.getRuntime( ).exec(
									new String[] { webBrowser, webPage } );
				}
			} catch ( IOException e ) {
				p = null;
				// Only the last candidate's failure reaches the caller.
				throw e;
			}
		}
		return p;
	}

	/**
	 * Display an error stating that the installation was unable to open a web
	 * browser.
	 */
	static void openWebBrowserError( final Display d ) {
		// Posted to the UI thread, since this runs on the launcher thread.
		d.asyncExec( new Runnable( ) {
			public void run( ) {

				String title = "Error Opening Browser";
				String message = "Unable to open a web browser at this time.";
				MessageDialog.openError( null, title, message );
			}
		} );
	}

	/**
	 * @return true if the nohup executable is available
	 */
	private static boolean nohupExists( ) {
		return new File( NOHUP_PATH ).isFile( );
	}

}
