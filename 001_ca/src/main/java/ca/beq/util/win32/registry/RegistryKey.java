package ca.beq.util.win32.registry;

import java.util.Iterator;

/**
 * A registry key named by root, path and an optional machine name. Most operations are native and
 * need the library loaded by initialize.
 */
public class RegistryKey 
{
   /**
    * Read or write to the 64 bit part of the registry (on a 64 bit machine)
    */
   public static int ARCH_MASK_64_BIT = 0x100;
   
   /**
    * Read or write to the 32 bit part of the registry (on a 64 bit machine)
    */
   public static int ARCH_MASK_32_BIT = 0x200;
   
	private static final String EMPTY = "";

	/**
	 * The path to the native jRegistryKey DLL. This property name is read from
	 * the Java system properties during initialization of the RegistryKey
	 * class.
	 */
	public static final String PROPERTY_PATH = "jRegistryKey.lib";

	/**
	 * The path to the native jRegistryKey DLL. This environment variable name is
	 * read from the environment during initialization of the RegistryKey
	 * class.
	 */
	public static final String ENVIRONMENT_PATH = "JREGISTRYKEY_LIB";
	
	public static final String DEFAULT_LIB = "jRegistryKey";

	private static final char SPLITTER = '\\';

	//	*********************************************************************
	//	 API version
	//	*********************************************************************
	/**
	 * Get the API version of this API.  The version the is returned is not
	 * detected from the JNI library but is a constant as defined by this API.
	 * This is because the JNI library could not be loaded in it is out of
	 * date.
	 * @return the API version
	 */
	public static String getAPIVersion()
	{
	   // compareVersions requires this to equal the native library's version exactly, so it must
	   // change together with the library.
	   return "1.4.5"; //$NON-NLS-1$
	}
	
	/**
	 * Get the version of the JNI library.
	 * @return the version of the JNI library
	 */
	private static native String getJNIVersion();
	
	/**
	 * Compare the Java API version with the JNI version.  If they are not
	 * equal then throw a runtime error.
	 */
	private static void compareVersions()
	{
	   String APIVersion = getAPIVersion();
	   // if there is no API version, then do no compare versions
	   if(APIVersion == null)
	      return;
	   
	   String JNIVersion;
	   try
	   {
	      // A library that lacks getJNIVersion throws UnsatisfiedLinkError here. It is reported as
	      // "pre 1.3.2" so the mismatch message still names it.
	      JNIVersion = getJNIVersion();
	   }
	   catch(UnsatisfiedLinkError ex)
	   {
	      JNIVersion = "pre 1.3.2"; //$NON-NLS-1$
	   }
	   if(!APIVersion.equals(JNIVersion))
	   {
	      // RegistryException needs no throws clause here, so it is unchecked.
	      throw new RegistryException("Native library loaded, however JNI version " + JNIVersion + " does not match API version " + APIVersion);  //$NON-NLS-1$//$NON-NLS-2$
	   }
	}
	
	//	*********************************************************************
	//	 Static Initialization
	//	*********************************************************************
	
	/**
	 * Initialize the JNI library.  This method can be called multiple times.
	 */
	public static void initialize()
	{		
	   if(isInitialized())
	   {
	      return;
	   }
	   
		// Initialize the RegistryKey using our various options...
		try
		{
			// If this succeeds, a library is already loaded and none of the sources below is
			// tried.
			testInitialized();
			compareVersions();
		}
		catch (UnsatisfiedLinkError e)
		{
			// Load native library using property settings...
			if(loadNative(System.getProperty(RegistryKey.PROPERTY_PATH)))
			{
			   return; // init succeeded
			}

			// If that fails, load native library using environment settings...
			try 
			{
				// Errors from reading the environment or loading are swallowed so the default
				// library name is still tried.
				if(loadNative(System.getenv(RegistryKey.ENVIRONMENT_PATH)))
				{
				   return; // init succeeded
				}				
			} catch (Error e1) 
			{	}

			// If that fails, try loading default library... 
			if(loadNative(DEFAULT_LIB))
				return;

			// If all else fails, then throw runtime error to indicate init failed...
			testInitialized();
		}		
	}
	
	/**
	 * Initialize the JNI library.  This method can be called multiple times.
	 * @param path the path to the JNI library
	 */
	public static synchronized void initialize(String path)
	{
	   if(isInitialized())
	   {
	      return;
	   }
	   
		// Initialize the RegistryKey using our various options...
		try
		{
			testInitialized();
			compareVersions();
		}
		catch (UnsatisfiedLinkError e)
		{
			// Load native library using property settings...
			if(loadNative(path))
			{
			   return; // init succeeded
			}
			
			// If all else fails, then throw runtime error to indicate init failed...
			testInitialized();
		}
	}
	
	static boolean c_initSucceeded = false;
	/**
	 * True if this API is initialized.
	 * @return true if this API is initialized.
	 */
	public static synchronized boolean isInitialized()
	{
	   return c_initSucceeded;
	}	
	
	/**
	 * Load the native library with the given library name.
	 * @param libraryName the name of the JNI library
	 * @return true if the library was loaded OK
	 */
	private static boolean loadNative(String libraryName)
	{
		// An unset property or environment variable arrives as null and counts as not loaded.
		if (libraryName==null)
			return false;
			
		// Attempt System.loadLibrary()...
		try
		{
			// loadLibrary takes a bare name resolved through java.library.path; load takes an
			// absolute file path. Trying both lets one string be either form.
			System.loadLibrary(libraryName);
			c_initSucceeded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			// Attempt System.load()...
   		try
   		{
   			System.load(libraryName);
   			c_initSucceeded = true;
   		} catch (UnsatisfiedLinkError e1)
   		{}
		}
		
		if(c_initSucceeded)
		{
	      // A version mismatch clears c_initSucceeded before the error is rethrown, so later
	      // isInitialized calls return false.
	      try
	      {
	         compareVersions();
	      }
	      catch(RegistryException ex)
	      {
	         c_initSucceeded = false;
	         throw ex;
	      }
		}

		return c_initSucceeded;
	}

	/**
	 * Test to see if this API was initialized (indirectly).
	 * Throws a (catchable) java.lang.UnsatisfiedLinkError if the JNI library 
	 * was not loaded.
	 */
	static native void testInitialized();

	//	*********************************************************************
	//	Instance data
	//	*********************************************************************			
	
	String m_path = EMPTY;
	RootKey m_root = RootKey.HKEY_CURRENT_USER;
	String m_Machine;
	boolean m_ignore_expand = false;
   int m_archMask = 0;

  //	*********************************************************************
	// Constructors
  //	*********************************************************************
   
	/** Default constructor */
	public RegistryKey()
   {
	   m_Machine = null; 
      try
      {
         // Only RegistryException is caught. An UnsatisfiedLinkError when nothing loads still
         // reaches the caller.
         initialize();
      } catch (RegistryException e)
      {
         e.printStackTrace();
      }
   }
   /** Constructor taking a root key enum */
   public RegistryKey(RootKey root)
   {
      this();
      m_root = root;
   }
   
   /** Constructor taking a root key enum and path string */
   public RegistryKey(RootKey root, String path)
   {
      // This constructor calls initialize through the default constructor, and m_Machine stays
      // null.
      this();
      m_root = root;
      m_path = path;
   }
   /** Constructor taking a full path string */
   public RegistryKey(String path)
   {
      this();
      m_path = path;
   }
   
   /** Constructor taking a machine name and root key enum */
   public RegistryKey(String machine, RootKey root)
   {
      this(root);
      m_Machine = machine;
   }
   
   /** Constructor taking a machine name, root key enum and path string */
   public RegistryKey(String machine, RootKey root, String path)
   {
      this(root, path);
      m_Machine = machine;
   }
   
   public native void create();
   
   public RegistryKey createSubkey(String name)
   {
      RegistryKey subkey = new RegistryKey(m_Machine, m_root, makePath(name));
      subkey.setArchMask(m_archMask);
      subkey.create();
      return subkey;
   };

   public native void delete();
   
   public native void deleteValue(String valueName);

   public native boolean exists();

   public String getName()
   {
     // Returns the last segment after a backslash. A path without one is returned whole, and ""
     // gives "".
     return m_path.substring(m_path.lastIndexOf('\\') + 1);
   }
   
   public String getPath()
   {
      return m_path;
   }
	
	public RootKey getRootKey()
	{
		return m_root;
	}
	
	protected native long getLastModifiedFileTime();

	public long getLastModifiedTime()
	{
		long ft = getLastModifiedFileTime();
		// FILETIME counts 100 ns ticks, and the 0.0001 factor turns them into milliseconds. The
		// constant is the millisecond offset between the Windows and Unix epochs. For example,
		// 116444736000000000 ticks gives 11644473600000 ms, which becomes 0.
		ft = Math.round( 0.0001 * ft );
		return ft - 11644473600000L; // convert FILETIME to unix time
	}

   public native RegistryValue getValue(String valueName);

   public boolean hasSubkey(String name)
   {
      RegistryKey subkey = new RegistryKey(m_Machine, m_root, makePath(name));
      subkey.setArchMask(m_archMask);
      return subkey.exists();
   }

   public native boolean hasSubkeys();

   public native boolean hasValue(String valueName);

   public native boolean hasValues();

   public String makePath(String name)
   {
      StringBuffer sb = new StringBuffer(m_path);
      // An empty path names the root itself, so no leading separator is added: "" + "Software"
      // gives "Software", and "Software" + "Java" gives "Software\Java".
      if (! EMPTY.equals(m_path))
         sb.append(SPLITTER);
      sb.append(name);
      return sb.toString();
   }

   public native void setValue(RegistryValue value);
   
   public Iterator subkeys()
   {
      return (Iterator) new KeyIterator(this);
   }   

   public String toString()
	{
      StringBuffer sb = new StringBuffer(m_root.toString());
      // Root name alone for an empty path, otherwise the root name, a backslash and the path.
      if (! EMPTY.equals(m_path))
      {
         sb.append(SPLITTER);
         sb.append(m_path);
      }
      return sb.toString();
	}
   
   public Iterator values()
   {
     return (Iterator) new ValueIterator(this);
   }   

   public void bypassExpansion(boolean onOff)
   {
      m_ignore_expand = onOff;
   }
   
   public int getArchMask()
   {
      return m_archMask;
   }
   
   public void setArchMask(int archMask)
   {
      // createSubkey, hasSubkey and KeyIterator copy this mask into the keys they build.
      m_archMask = archMask;
   }
   
}
