/*
 * Runs a command-line tool by parsing arguments against a group made of a required serverdef
 * option plus one option per registered contributor, then picking the single contributor whose
 * option was given. It prepares a work area and client session, reads the server definition
 * properties file, and authenticates against that server. Only then does it hand the parsed line
 * to the chosen contributor. The setters must be called before start(), and setShellCommand is
 * mandatory. The server definition step also collects per-location HTTP credentials into a field
 * that is later passed to the contributor. Missing values are prompted for on the terminal, with
 * passwords read through java.io.Console when it is reachable, or otherwise through stdin while a
 * masking thread overwrites the echoed characters.
 */
package com.privavik.pulse2.commandline.common;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.internal.InitializeMaynstallSession;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.internal.PulseClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.cli2.Argument;
import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.DisplaySetting;
import org.apache.commons.cli2.Group;
import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.cli2.builder.GroupBuilder;
import org.apache.commons.cli2.commandline.Parser;
import org.apache.commons.cli2.option.DefaultOption;
import org.apache.commons.cli2.util.HelpFormatter;
import org.apache.commons.cli2.validation.FileValidator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.w3c.dom.Element;

/**
 * Holds the contributors and help-text settings that start() reads, plus the credentials and stdin
 * reader built during one run.
 */
public class PulseCommandLine {

	/**
	 * Each contributor adds one top-level option to the argument group, and exactly one of those
	 * options must appear on the command line for start() to run that contributor.
	 */
	private List<AbstractCommandLineContributor> contributors = new ArrayList<AbstractCommandLineContributor>();
	private String title;
	private String description;
	private String command;
	/**
	 * Filled by activateServerDefinition from credentials.<location>.user/.password pairs keyed by
	 * location, and handed to the chosen contributor before it executes; it stays null until then.
	 */
	private Map<String, Credentials> httpCredentials;
	/**
	 * Created lazily by getStdinReader so every stdin prompt shares one buffered reader, since
	 * separate buffered readers over System.in could each read ahead and swallow input meant for
	 * the next prompt.
	 */
	private BufferedReader stdinReader;
	
	public void addContributor(AbstractCommandLineContributor contributor) {
		contributors.add(contributor);
	}

	public void setShellCommand(String command) {
		this.command = command;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Returns -1 for usage, parse or setup failures, -2 when the server definition cannot be
	 * activated or the contributor throws, and 0 on success; it throws IllegalAccessException when
	 * no shell command was set.
	 */
	public Object start(IApplicationContext context) throws IllegalAccessException {
		// Raising the root logger threshold to WARNING keeps informational log records out of the
		// console output the tool prints.
		Logger.getLogger("").setLevel(Level.WARNING);
		System.setProperty("pulse.bypass.failsafe", "true");
		
		File cliTempWorkArea = null;
		
		try {
			System.out.println();
			System.out.println("Pulse CLI version " + PulseBuild.getVersion(new String[] {"com.privavik.pulse2.commandline.common"}));
			System.out.println();
			
			// These are the raw arguments given to the application; a null or empty array is
			// handled below by printing usage.
			String[] applicationArgs = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
			
			GroupBuilder gbuilder = new GroupBuilder();
			// The group demands exactly two options, serverdef plus one contributor option; with
			// three contributors registered, the group holds four options but a valid command line
			// names only two of them.
			gbuilder.withMinimum(2);
			gbuilder.withMaximum(2);
			
			DefaultOptionBuilder obuilder = new DefaultOptionBuilder();
			obuilder.withLongName("serverdef");
			obuilder.withDescription("File containing server definition with host and credentials for target system");
			obuilder.withRequired(true);
			// serverdef takes exactly one argument, which must name an existing readable file.
			obuilder.withArgument(newInputFileArgument(false));
			DefaultOption serverdefOption = obuilder.create();
			gbuilder.withOption(serverdefOption);
			
			// Maps each contributor's option back to its contributor so the option found on the
			// parsed line identifies what to run.
			Map<DefaultOption, AbstractCommandLineContributor> contributorOptions = new HashMap<DefaultOption, AbstractCommandLineContributor>();
			for (AbstractCommandLineContributor contributor : contributors) {
				DefaultOption option = contributor.getCommandLineOptions();
				gbuilder.withOption(option);
				contributorOptions.put(option, contributor);
			}
			
			Group groups = gbuilder.create();
			
			HelpFormatter formatter = new HelpFormatter();
			// The check runs after the group is built, so only the version banner has been printed
			// when it throws.
			if (command == null)
				throw new IllegalAccessException("setShellCommand() must be called");
			formatter.setShellCommand(command);
			formatter.setDivider("-------------------------------------------------------------------------------");
			
			String version;
			Bundle bundle = Platform.getBundle("com.privavik.pulse2.commandline.common");
			// Outside a running OSGi framework the bundle lookup can yield null, and the help
			// header then shows "<unknown>" as the version.
			if (bundle != null && bundle.getHeaders() != null) {
				version = bundle.getHeaders().get(Constants.BUNDLE_VERSION);
			} else {
				version = "<unknown>";
			}
			formatter.setHeader(title + " - version " + version);
			
			Set<DisplaySetting> shortOptionSetting = new HashSet<DisplaySetting>(HelpFormatter.DEFAULT_FULL_USAGE_SETTINGS);
			// Dropping DISPLAY_PARENT_ARGUMENT from the full usage settings keeps option arguments
			// off the parent lines of the usage text.
			shortOptionSetting.remove(DisplaySetting.DISPLAY_PARENT_ARGUMENT);
			formatter.setDisplaySettings(shortOptionSetting);
			
			// With no arguments at all, the full usage is printed and parsing is skipped.
			if (applicationArgs == null || applicationArgs.length == 0) {
				formatter.setGroup(groups);
				formatter.print();
				return new Integer(-1);
			}

			Parser parser = new Parser();
			parser.setGroup(groups);
			parser.setHelpFormatter(formatter);
			
			DefaultOptionBuilder helpBuilder = new DefaultOptionBuilder();
			// The help option answers to -?, -h and --help, and the parser recognises it on its
			// own without it being part of the group.
			DefaultOption helpOption = helpBuilder.withShortName("?").withShortName("h").withLongName("help").create();
			parser.setHelpOption(helpOption);
			
			CommandLine line;
			try {
				// parseAndHelp prints help and returns null when help is requested or the
				// arguments fail validation, while any other throwable falls into the catch below.
				line = parser.parseAndHelp(applicationArgs);
			} catch (Throwable e) {
				formatter.print();
				e.printStackTrace();
				return new Integer(-1);
			}
			
			if (line == null) {
				return new Integer(-1);
			}
			
			AbstractCommandLineContributor contributor = null;
			// Every contributor option is checked, so naming a second one prints usage and returns
			// -1 instead of picking one arbitrarily.
			for (DefaultOption option : contributorOptions.keySet()) {
				if (line.hasOption(option)) {
					if (contributor != null) {
						formatter.setGroup(groups);
						formatter.print();
						return new Integer(-1);
					}
					contributor = contributorOptions.get(option);
				}
			}
			
			// A null work area from the contributor means a throwaway directory is used, and the
			// finally block removes it.
			File cliWorkArea = contributor.getCLIWorkArea(line);
			if (cliWorkArea == null) {
				try {
					// createTempFile reserves a unique name, and the file is then deleted and
					// recreated as a directory of that name.
					cliTempWorkArea = File.createTempFile("pulse-cli-", ".work");
				} catch (IOException ioe2) {
					ioe2.printStackTrace();
					System.err.println("Unable to create temporary working area for Pulse; unable to proceed");
					return new Integer(-1);
				}
			
				cliTempWorkArea.delete();
				cliTempWorkArea.mkdir();
				
				cliWorkArea = cliTempWorkArea;
			}
			
			// Paths, the provisioning provider and the session are initialised in this order
			// before any server contact, and a session failure returns -1.
			PulseClientPaths.initializeDirect(cliWorkArea);
			P2Provider.initialize();
			
			try {
				InitializeMaynstallSession.initialize();
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("Cannot initialize connection to the Pulse server; unable to proceed");
				return new Integer(-1);
			}
			
			// The parser's file validator has already confirmed this file exists and is readable.
			File svrDefFile = (File) line.getValue(serverdefOption);
			// Server access stays disabled while the definition is read and the login runs, and it
			// is re-enabled only when activation succeeds; a failure returns -2 with access still
			// disabled.
			PropertyServices.disableServerAccess();
			if (!activateServerDefinition(svrDefFile, formatter)) {
				return new Integer(-2);
			}
			PropertyServices.enableServerAccess();
			
			// Any throwable from the contributor is printed and turned into -2.
			contributor.setHttpCredentials(httpCredentials);
			try {
				contributor.execute(line);
			} catch (Throwable e) {
				e.printStackTrace();
				return new Integer(-2);
			}
			
		} finally {
			// Runs on every exit path, including the early returns, and deletes only the temporary
			// area, never a work area supplied by the contributor.
			if (cliTempWorkArea != null)
				recursiveDelete(cliTempWorkArea); 
		}
		
		return new Integer(0);
	}
	
	/**
	 * Build and return a command line argument that accepts one or more existing
	 * input file as an argument.
	 * 
	 * @param repeatable <code>true</code> if the argument can specify multiple files
	 * @return argument
	 */	
	protected Argument newInputFileArgument(boolean repeatable) {
		// The validator rejects paths that do not exist or cannot be read; the minimum is one
		// file, and when repeatable is true no maximum is set, so any number of files is accepted.
		ArgumentBuilder abuilder = new ArgumentBuilder();
		FileValidator validator = FileValidator.getExistingFileInstance();
		validator.setReadable(true);
		abuilder.withDescription("Path to file to read from");
		abuilder.withName("file");
		abuilder.withValidator(validator);
		if (!repeatable)
			abuilder.withMaximum(1);
		abuilder.withMinimum(1);
		return abuilder.create();
	}
	
	/**
	 * Returns true once the authentication request executes without throwing; any throwable along
	 * the way is reported on stdout and gives false.
	 */
	private boolean activateServerDefinition(File serverDefinition, HelpFormatter formatter) {
		Properties defs = new Properties();
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(serverDefinition));
			try {
				defs.load(is);
			} finally {
				is.close();
			}

			for (Object obj : new HashSet<Object>(defs.keySet())) {
				defs.put(obj, ((String) defs.get(obj)).trim());
			}
			
			boolean interactive = false;
			// The array order matters because server.user is filled before server.password is
			// prompted, so the password prompt can name the user.
			for (String inv : new String[] {"server.url", "server.user", "server.password"}) {
				if (!defs.containsKey(inv)) {
					String property;
					if ("server.password".equals(inv))
						property = promptForPassword(inv, (String) defs.get("server.user"));
					else
						property = promptForProperty(inv);
					
					// A null result means three blank or unreadable attempts, so usage is printed
					// along with which property the file lacks.
					if (property == null) {
						formatter.print();
						printMissingProperty(serverDefinition, inv);
						return false;
					}
					defs.put(inv, property);
					interactive = true;
				}
			}
			
			SortedSet<String> missingPasswords = new TreeSet<String>();
			httpCredentials = new HashMap<String, Credentials>();
			// The sorted copy of the keys allows entries to be removed from defs inside the loop;
			// for "credentials.repo.a.user" the location is "repo.a" and the password key is
			// "credentials.repo.a.password".
			for (String key : new TreeSet<String>((Set) defs.keySet())) {
				if (key.startsWith("credentials.") && key.endsWith(".user")) {
					String location = key.substring("credentials.".length(), key.length() - ".user".length());
					String username = (String) defs.remove(key);
					
					String passwordKey = key.substring(0, key.length() - ".user".length()) + ".password";
					String password = (String) defs.remove(passwordKey);
					// A missing password is prompted for with a target such as "[admin] at
					// [repo.a]".
					if (password == null) {
						String passwordPrompt = MessageFormat.format("[{0}] at [{1}]", username, location);  
						password = promptForPassword(passwordKey, passwordPrompt);
						if (password == null) {
							// Missing passwords are collected rather than reported at once, so
							// every absent key is listed together after the loop.
							missingPasswords.add(passwordKey);
							continue;
						}
					}
					
					httpCredentials.put(location, new Credentials(location, username, password));
				}
			}
			
			if (!missingPasswords.isEmpty()) {
				formatter.print();
				for (String missingPassword : missingPasswords) {
					printMissingProperty(serverDefinition, missingPassword);
				}
				return false;				
			}
			
			// A blank line separates the interactive prompts from the output that follows.
			if (interactive)
				System.out.println();

			// These properties are set before the client and requests below are created.
			System.setProperty("maynstall.basepath", "/pulse/action/");
			System.setProperty("maynstall.rootelement", "pulse");

			URL url = new URL(defs.getProperty("server.url"));
			String user = defs.getProperty("server.user");
			String password = defs.getProperty("server.password");

			String host = url.getHost();
			int port = url.getPort();
			// getPort returns -1 when the URL names no port, so the scheme default is used
			// instead, for example 443 for https or 80 for http.
			if (port == -1) {
				port = url.getDefaultPort();
			}
			String scheme = url.getProtocol();
	
			URI proxyURI = null;
			if (defs.containsKey("proxy.url")) {
				proxyURI = URIUtil.fromString(defs.getProperty("proxy.url"));
			}
			String proxyUser = defs.getProperty("proxy.user");
			String proxyPassword = defs.getProperty("proxy.password");
			String nonProxyHosts = defs.getProperty("proxy.non.proxy.hosts");
			if (nonProxyHosts != null)
				nonProxyHosts = nonProxyHosts.trim();
			String[] nonProxyHostsList = null;
			// The list is split on commas and blank parts are dropped, so "a, ,b" gives ["a","b"]
			// and ", ," gives null.
			if (nonProxyHosts != null && nonProxyHosts.length() > 0) {
				List<String> hosts = new ArrayList<String>();
				for (String part : nonProxyHosts.split("\\,")) {
					part = part.trim();
					if (part.length() > 0)
						hosts.add(part);
				}
				if (hosts.isEmpty())
					nonProxyHostsList = null;
				else
					nonProxyHostsList = hosts.toArray(new String[hosts.size()]);
			}
			
			CLICommunicationsInitializer.initializeServerURI(url, proxyURI, proxyUser, proxyPassword, nonProxyHostsList);

			// The client is built from the host, port and scheme of server.url, with the proxy
			// settings registered just above.
			MaynstallActionServices.getInstance().setMaynstallClient(new PulseClient(host, port, scheme)); 

			String version = PulseBuild.getVersion(new String[] {"com.privavik.pulse2.client.common.provisioning"}).toString();
			MaynstallActionServices.getInstance().getSession().put("pulse.version", version);
			
			String fingerprint = PlatformServices.getInstance().getMachineFingerprint(); 
			MaynstallActionServices.getInstance().getSession().put("pulse.machine.id", fingerprint);
			
			MaynstallActionServices.getInstance().getSession().put("_eol_allow", "true");
			
			// The login is a "model" action whose request data carries the username, the password
			// and the _authenticate flag.
			MaynstallActionRequest authenticationRequest = new MaynstallActionRequest();
			authenticationRequest.setAction("model"); 

			Element root = authenticationRequest.getRequestData();
			root.setAttribute("username", user);
			// For the user "_setup_" the password is sent as given with skipPasswordEncoding and
			// no logged-in username is recorded; every other user's password is RSA-encrypted with
			// a key fetched by a separate request, and the username is recorded.
			if ("_setup_".equals(user)) {
				root.setAttribute("password", password);
				root.setAttribute("skipPasswordEncoding", "true");
				PulseCommandLineActivator.getDefault().setLoggedInUsername(null);
			} else {
				root.setAttribute("password", encode(password, getPublicKey(new NullProgressMonitor())));
				PulseCommandLineActivator.getDefault().setLoggedInUsername(user);
			}
			root.setAttribute("_authenticate", "true");
	
			MaynstallActionServices.getInstance().getSession().put("_handshake", new UUID(0, 0).toString());
			
			// The response is not inspected, so success means only that execute() did not throw;
			// failures surface in the catch below.
			authenticationRequest.execute();
			return true;
		} catch (Throwable e) {
			System.out.print("Validating credentials with Pulse server...");
			System.out.println();
			String message = e.getMessage();
			// An empty message or the literal text "null" prints " Failure" followed by detail,
			// which for action exceptions is the server-side exception class name; any other
			// message is printed after the header.
			if (message == null || message.length() == 0 || "null".equals(message)) {
				System.out.println(" Failure");
				System.out.println();
				if (e instanceof MaynstallActionException) {
					MaynstallActionException mae = (MaynstallActionException) e;
					System.out.println(mae.getServerSideExceptionClassName() + ": " + mae.getMessage());
				} else {
					System.out.println(e);
				}
			} else {
				System.out.println(" " + e.getMessage());
			}
			return false;
		}
	}
	
	private void printMissingProperty(File serverDefFile, String key) {
		System.err.println(MessageFormat.format("{0} is missing property {1}", serverDefFile.getAbsolutePath(), key));
	}
	
    /**
     * Encrypts the UTF-8 bytes with RSA and PKCS#1 v1.5 padding, then MIME-base64 encodes the
     * result with line breaks every 76 characters. Padding caps the input at the key size minus 11
     * bytes, for example 245 bytes for a 2048-bit key. Any failure is rethrown unchecked and
     * reported by the caller's catch.
     */
    private String encode(String password, RSAPublicKey pubKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        	cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        	
        	return Base64.getMimeEncoder().encodeToString(cipher.doFinal(password.getBytes("UTF-8")));
            
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Expects the response attribute public_key in the form "<modulus hex>:<exponent hex>", where
	 * an exponent of "10001" parses to 65537. It returns null when the attribute is null or has no
	 * colon, and non-hex digits throw NumberFormatException.
	 */
	private RSAPublicKey getPublicKey(IProgressMonitor monitor) throws CoreException {
    	MaynstallActionRequest action = new MaynstallActionRequest();
    	action.setAction("getPublicKey");
    	
		MaynstallActionResponse rs;
		try {
			rs = action.execute();
		} catch (HttpErrorResponse e) {
			String msg = "Could not read the public key from the server";
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.commandline.common", msg, e));
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
    	
		Element elem = rs.getResponseData();
		String encodedKey = elem.getAttribute("public_key");
		
		if (encodedKey == null) {
			return null;
		}
		
		String modulusS, exponentS;
		int idx = encodedKey.indexOf(':');
		if (idx < 0) {
			return null;
		}
		
		modulusS = encodedKey.substring(0, idx);
		exponentS = encodedKey.substring(idx + 1);
		
		BigInteger modulus = new BigInteger(modulusS, 16);
		BigInteger exponent = new BigInteger(exponentS, 16);
		
		KeyFactory factory;
		try {
			factory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		RSAPublicKey result;
		try {
			result = (RSAPublicKey) factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
		
		return result;
	}


	/**
	 * Uses java.io.Console through reflection when available; otherwise it reads stdin for up to
	 * three attempts, where blank lines, end of stream and I/O errors each use up one attempt, and
	 * returns null after the third.
	 */
	private String promptForPassword(String credential, String target) {
		try {
			Object console = getConsole();
			if (console != null)
				return promptForPasswordUsingConsole(console, credential, target);
		} catch (Exception e) {
			System.err.println("Could not use secure console API: " + e.getLocalizedMessage());
		}
		
		// The notice shown is chosen by the java.version prefix, with the 1.5 runtime getting the
		// upgrade advice.
		if (System.getProperty("java.version").startsWith("1.5")) {
			System.out.println();
			System.out.println("WARNING: The Java VM you are using does not support the java.io.Console");
			System.out.println("API which provides secure password prompting. You may proceed but your");
			System.out.println("password may be visible in the console.");
			System.out.println();
			System.out.println("To avoid showing your password in the console, run with a Java 1.6 compatible");
			System.out.println("VM or store your password in the server definition file.");
			System.out.println();
		} else {
			System.out.println();
			System.out.println("NOTICE: The way in which you are executing the Java VM blocks usage of the ");
			System.out.println("java.io.Console API which provides secure password prompting. You may proceed ");
			System.out.println("but your password may be visible in the console.");
			System.out.println();
		}
		
		// The mask thread runs at maximum priority, is started once for all three attempts, and is
		// disposed in the finally block so it exits on every path.
		SystemOutMask mask = new SystemOutMask();
		Thread thread = new Thread(mask);
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		try {
			
			BufferedReader reader = getStdinReader();
			for (int i = 0; i < 3; i++) {
				System.out.print(getMissingPasswordPrompt(credential, target));
				
				try {
					// Masking runs only while readLine blocks, and is turned off as soon as a line
					// arrives.
					mask.setRunning(true);
					String line = reader.readLine();
					
					mask.setRunning(false);
					if (line != null && line.trim().length() > 0)
						return line.trim();
				} catch (IOException e) {
					
				}
			}
		} finally {
			mask.dispose();
		}
		return null;
	}
	
	/**
	 * Calls the no-argument readPassword for up to three attempts; a null result at end of stream
	 * or a blank entry uses up an attempt, and the result is trimmed.
	 */
	private String promptForPasswordUsingConsole(Object console, String credential, String target) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method readPassword = console.getClass().getMethod("readPassword");
		
		for (int i = 0; i < 3; i++) {
			System.out.print(getMissingPasswordPrompt(credential, target));
			char[] chars = (char[]) readPassword.invoke(console);
			String password = chars == null ? null : new String(chars);
			
			if (password != null && password.trim().length() > 0)
				return password.trim();
		}
		return null;
	}
	
	private String getMissingPasswordPrompt(String credential, String target) {
		// The target fills the first line and the credential label the second, giving "A password
		// for admin is required to continue.\nserver.password: ".
		return MessageFormat.format("A password for {1} is required to continue.\n{0}: ", credential, target); 
	}

	private String getMissingPropertyPrompt(String credential) {
		return MessageFormat.format("A value for {0} is required to continue.\n{0}: ", credential); 
	}
	
	/**
	 * On runtimes lacking System.console(), getMethod throws NoSuchMethodException, and
	 * promptForPassword catches it and falls back to stdin; invoke returns null when no terminal
	 * is attached.
	 */
	private Object getConsole() throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method getConsole;
		getConsole = System.class.getMethod("console");
		if (getConsole == null)
			return null;
		
		return getConsole.invoke(null);
	}

	/**
	 * Reads an echoed line from the shared stdin reader for up to three attempts, trims it, and
	 * returns null when all attempts are blank or fail.
	 */
	private String promptForProperty(String credential) {
		BufferedReader reader = getStdinReader();
		for (int i = 0; i < 3; i++) {
			System.out.print(getMissingPropertyPrompt(credential));
			
			try {
				String line = reader.readLine();
				if (line != null && line.trim().length() > 0)
					return line.trim();
			} catch (IOException e) {
				
			}
		}
		return null;		
	}
	
	private BufferedReader getStdinReader() {
		if (stdinReader == null)
			stdinReader = new BufferedReader(new InputStreamReader(System.in));
		return stdinReader;
	}
	
	/**
	 * Deletes children first because a directory must be empty before File.delete can remove it.
	 */
	public static void recursiveDelete(File toDelete) {
		if (toDelete != null && toDelete.exists()) {
			if (toDelete.isDirectory()) {
				File[] files = toDelete.listFiles();
				for (int i = 0; i < files.length; i++)
					recursiveDelete(files[i]);
			}
			
			toDelete.delete();
		}
	}
	
	/**
	 * Repeatedly overwrites console output while a password is typed, to hide it.
	 */
	private static class SystemOutMask implements Runnable {
		/**
		 * Both flags are volatile because the mask thread reads them outside any lock.
		 */
		private volatile boolean running = false, disposed = false;
		/**
		 * Each print moves the cursor back one character and writes a space over it.
		 */
		private static final String mask = "\b ";
		
		/**
		 * Sleeps in wait() while idle, prints the mask every 5 ms while running, and leaves the
		 * outer loop once disposed.
		 */
		public void run() {
			while (!disposed) {
				synchronized (this) {
					try {
						while (!running && !disposed)
							this.wait();
					} catch (InterruptedException e) {
					}
				}
				
				while (running) {
					System.out.print(mask);
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		
		/**
		 * The flag is written before notifyAll, so the woken thread sees the new value when it
		 * rechecks its wait condition.
		 */
		public void setRunning(boolean running) {
			this.running = running;
			synchronized (this) {
				this.notifyAll();
			}
		}
		
		/**
		 * Clearing running as well as setting disposed stops the inner print loop and lets run()
		 * return.
		 */
		public void dispose() {
			this.disposed = true;
			this.running = false;
			synchronized (this) {
				this.notifyAll();
			}
		}
	}
}
