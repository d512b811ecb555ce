/*
 * Builds a p2 simple metadata and artifact repository in one directory, with one installable unit
 * per OS/arch pair for JRE or JDK archives described by a PackageJRE. generateUpdateSite must come
 * first, because it stores the PackageJRE, version and pack work directory in fields that every
 * helper reads. It maps each configured source file to a platform, then creates an IU for every
 * platform; where an archive exists it also adds touchpoint data and an artifact descriptor.
 * Depending on OS and version, a tar.gz source is scanned for layout and owner-execute bits and
 * rewritten as a zip in the work directory. The map entry is then repointed at that zip, so the
 * final copy into the binary folder publishes the zip.
 */
package com.privavik.pulse.common.delivery.installer.pack.jre;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.internal.p2.core.helpers.TarEntry;
import org.eclipse.equinox.internal.p2.core.helpers.TarInputStream;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.ITouchpointType;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Packager for JRE artifacts.
 */
public class JavaPackager {
	/**
	 * Used both as the classifier of every artifact key and as the name of the folder the archives
	 * are copied into, so the two stay in step.
	 */
	public static final String BINARY_ARTIFACT_CLASSIFIER = "binary";

	/**
	 * Touchpointtype for OSGi IUs.
	 */
	public static final ITouchpointType TOUCHPOINT_OSGI = MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.osgi", Version.createOSGi(1, 0, 0));

	/**
	 * Supported OS/arch pairs; the constructor builds each platform's LDAP filter once.
	 */
	private enum JavaPlatform {
		WIN32("win32", "x86"), WIN64("win32", "x86_64"), LINUX32("linux", "x86"), LINUX64("linux", "x86_64"), MACOSX32("macosx", "x86"), MACOSX64("macosx", "x86_64");

		private final String osgiOs;
		private final String osgiArch;
		private final String filter;

		JavaPlatform(String osgiOs, String osgiArch) {
			this.osgiOs = osgiOs;
			this.osgiArch = osgiArch;
			// For example, WIN64 yields "(& (osgi.os=win32)(osgi.arch=x86_64))", which becomes the
			// filter of that platform's IU.
			this.filter = new StringBuilder("(& (osgi.os=").append(osgiOs).append(")").append("(osgi.arch=").append(osgiArch).append("))").toString();
		}

		public String getOsgiOs() {
			return osgiOs;
		}

		public String getOsgiArch() {
			return osgiArch;
		}
		
		public String getFilter(){
			return this.filter;
		}
	}

	/**
	 * Mutable pair used to return the layout mode and the executable names together from
	 * getExecutablesFromTGZ; setValue and setKey return the value just stored.
	 */
	private class MapEntry<K, V> implements Entry<K,V> {
		private K key;
		private V value;
		
		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			this.value = value;
			return this.value;
		}
		
		public K setKey(K key){
			this.key = key;
			return this.key;
		}
	}
	
	/**
	 * NESTED means the archive's content sits under one parent directory, which is stripped from
	 * entry and executable names; FLAT keeps names as they are.
	 */
	private enum TGZMode{
		NESTED, FLAT
	}
	

	/**
	 * After populateJavaPlatformFiles, holds one key per JavaPlatform, with a null value where no
	 * source was configured; convertTGZtoZipFile replaces values through the entry, which writes
	 * through to this HashMap.
	 */
	private Map<JavaPlatform, File> platforms = new HashMap<JavaPlatform, File>();

	private PackageJRE packageJRE;
	private Version version;
	private File packWorkDirectory;

	
	public void generateUpdateSite(File metadata, File packWorkDirectory, PackageJRE packageJRE, Version version) throws Exception{
		this.packWorkDirectory = packWorkDirectory;
		this.packageJRE = packageJRE;
		this.version = version;
		
		IMetadataRepositoryManager metadataRepositoryManager = P2Provider.service(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager artifactRepositoryManager = P2Provider.service(IArtifactRepositoryManager.class);
		// An existing output folder is wiped and recreated; a missing one is left for repository
		// creation.
		if(metadata.exists()){
			//delete previous results and re-create 
			PlatformServices.getInstance().deleteAll(metadata, new NullProgressMonitor());
			metadata.mkdirs();
		}
		Map<String, String> repositoryProperties = new HashMap<String, String>();
		// Both repositories are created at the same location, so IUs and artifact descriptors end
		// up side by side.
		IMetadataRepository iMetadataRepository = metadataRepositoryManager.createRepository(metadata.toURI(), "Oracle Java", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, repositoryProperties);
		IArtifactRepository iArtifactRepository = artifactRepositoryManager.createRepository(metadata.toURI(), "Oracle Java", IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, repositoryProperties);

		//populate all platforms and files
		this.populateJavaPlatformFiles();
		
		// A live view of the map, so zip conversions done inside createJREData are seen by the
		// copy loop below.
		Set<Entry<JavaPlatform, File>> jreDatas = platforms.entrySet();

		for (Entry<JavaPlatform, File> entry : jreDatas) {
			// Returns null for platforms with no existing archive; those get an IU but no
			// artifact.
			IArtifactDescriptor artifactDescriptor = createJREData(entry, iMetadataRepository, iArtifactRepository, entry.getKey().getFilter());
			if(artifactDescriptor != null){
				iArtifactRepository.addDescriptor(artifactDescriptor);
			}
		}		
	
		File binaryDirectory = new File(metadata, BINARY_ARTIFACT_CLASSIFIER);
		binaryDirectory.mkdirs();			
		//copy all zips to this directory
		for(Entry<JavaPlatform, File> entry : jreDatas){
			if(entry == null || entry.getValue() == null || !entry.getValue().exists()){
				continue;
			}
			File source = entry.getValue();
			File target = new File(binaryDirectory, this.getJREFileName(entry));
			StreamServices.copy(new FileInputStream(source), new FileOutputStream(target));
		}
		
		// Removes the "work" subfolder under the output folder, which is separate from
		// packWorkDirectory.
		if(getWorkDirectory(metadata).exists()){
			PlatformServices.getInstance().deleteAll(getWorkDirectory(metadata), new NullProgressMonitor());
		}
	}	
	
	protected String getJREFileName(Entry<JavaPlatform, File> entry){
		return MessageFormat.format("{0}.{1}.{2}_{3}", this.packageJRE.getIuIDPrefix(), entry.getKey().getOsgiOs(), entry.getKey().getOsgiArch(), this.version);
	}

	
	private void populateJavaPlatformFiles(){
		// The condition is only logged; the lines below still dereference the platforms data.
		if(this.packageJRE.getPlatforms() == null || this.packageJRE.getPlatforms().getPlatformSources() == null){
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "PackageJRE does not contain any sources");
		}
		File baseDirectory = new File(this.packageJRE.getPlatforms().getBaseDirectory());
		for(PlatformSourceJRE source : this.packageJRE.getPlatforms().getPlatformSources()){
			//find the plaform by os and arch
			JavaPlatform javaPlatform = null;
			// Matches on both os and arch; a source with no match is logged and skipped.
			for(JavaPlatform jp : JavaPlatform.values()){
				if(jp.getOsgiOs().equals(source.getOs()) && jp.getOsgiArch().equals(source.getArch())){
					javaPlatform = jp;
					break;
				}
			}
			
			if(javaPlatform == null){
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, new StringBuilder("Invalid package jre source for: ").append(source.getPath()).append(" please use a valid osgi.os and osgi.arch").toString());
			} else {
				//find the file
				File realFile = new File(baseDirectory, source.getPath());
				// A missing file is still stored; createJREData then treats it like an absent
				// source and publishes the IU without an artifact.
				if(!realFile.exists()){
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, new StringBuilder("Can not find file for jre source : ").append(realFile.getAbsolutePath()).toString());
				}
				// If two sources map to the same platform, the one iterated last wins.
				this.platforms.put(javaPlatform, realFile);
			}
		}
		
		//Any platform that is missing will be added as null;
		for(JavaPlatform plaform : JavaPlatform.values()){
			// Null placeholders ensure createJREData runs for every platform, giving each an IU
			// even without an archive.
			if(!this.platforms.keySet().contains(plaform)){
				this.platforms.put(plaform, null);
			}
		}
	}
	
	
	private IArtifactDescriptor createJREData(Entry<JavaPlatform, File> entry, IMetadataRepository metadataRepository, IArtifactRepository artifactRepository , String filter) throws Exception {
		//Check for target platform
		if(!isValidOS(entry)) {
			throw new IllegalArgumentException(MessageFormat.format("OS {0} is not supported", entry.getKey().getOsgiOs()));
		}
		
		List<IInstallableUnit> archiveIUs = new ArrayList<IInstallableUnit>();
		

			InstallableUnitDescription archiveIU = generateJREIUData(entry);
			// With no usable file, the IU is published without touchpoint data or artifacts, and
			// null tells the caller to add no descriptor.
			if(entry.getValue() == null || !entry.getValue().exists()){
				//an entry with no value is an empty jre for a file. Create the iu but do not publish as artifacts ob anything
				archiveIUs.add(MetadataFactory.createInstallableUnit(archiveIU));
				metadataRepository.addInstallableUnits(archiveIUs);
				return null;
			} else {
				archiveIU.setTouchpointType(TOUCHPOINT_OSGI);
				Map<String, String> touchpointData = new HashMap<String, String>();
				touchpointData.put("zipped", "true");
				
				// Rejects an unsupported archive type before any conversion starts.
				this.validateSupportedPlatform(entry);
				
				// A tar.gz for linux, or for macosx from version 1.7.0, gets chmod instructions
				// and is converted inside getConfiguration. A win32 tar.gz is converted with setVM
				// only. Anything else, such as a win32 zip or a macosx tar.gz below 1.7.0, is
				// published unchanged.
				if(isTGZFile(entry.getValue()) && shouldGetTouchPointData(entry)){
					touchpointData.put("configure", getTouchPointData(entry));
				} else if(this.isTGZFile(entry.getValue()) && "win32".equals(entry.getKey().getOsgiOs())){
					//we need to transform tgz to zip
					Entry<TGZMode, Set<String>> zipData = getExecutablesFromTGZ(entry.getKey(), entry.getValue());
					this.convertTGZtoZipFile(entry, zipData.getKey());
					touchpointData.put("configure",	"setVM(jvmHome:@artifact);");
				} else {
					touchpointData.put("configure", "setVM(jvmHome:@artifact);");
				}
				touchpointData.put("unconfigure", "clearVM()");
	
				archiveIU.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));
	
				// The key reuses the IU id and version, so the artifact resolves to the
				// "id_version" file that generateUpdateSite copies into the binary folder.
				final IArtifactKey key = new ArtifactKey(BINARY_ARTIFACT_CLASSIFIER, archiveIU.getId(), archiveIU.getVersion());
				archiveIU.setArtifacts(new IArtifactKey[] { key });
				
				archiveIUs.add(MetadataFactory.createInstallableUnit(archiveIU));
				// Sizes are read from the entry's current file, which by now is the converted zip
				// when a conversion happened.
				IArtifactDescriptor artifactDescriptor = createArtifactDescriptor(artifactRepository, key, entry.getValue());
				metadataRepository.addInstallableUnits(archiveIUs);
				
				
				return artifactDescriptor;
			}			
	}
	
	/**
	 * The type check goes only by file name: linux and macosx accept tar.gz only, while win32
	 * accepts tar.gz or zip.
	 */
	private void validateSupportedPlatform(Entry<JavaPlatform, File> entry){
		if(entry.getValue() == null){
			return;
		}
		if("macosx".equals(entry.getKey().getOsgiOs()) || "linux".equals(entry.getKey().getOsgiOs())){
			//only tgz is allowed
			if(this.isTGZFile(entry.getValue())){
				return;
			} else {
				throw new IllegalArgumentException(MessageFormat.format("{0} is not a valid tar+gz; platform {1} does not support this type", entry.getValue().getAbsolutePath(), entry.getKey().getOsgiOs()));
			}
		} else if("win32".equals(entry.getKey().getOsgiOs())){
			//zip and tgz is allowed
			if(this.isTGZFile(entry.getValue()) || this.isZipFile(entry.getValue())){
				return;
			} else {
				throw new IllegalArgumentException(MessageFormat.format("{0} is not a valid tar+gz or zip; platform {1} does not support this type", entry.getValue().getAbsolutePath(), entry.getKey().getOsgiOs()));
			}
		}
	}
	
	private boolean isValidOS(Entry<JavaPlatform, File> entry) {
		if("win32".equals(entry.getKey().getOsgiOs())){
			return true;
		} else if ("linux".equals(entry.getKey().getOsgiOs())) {
			return true;
		} else if ("macosx".equals(entry.getKey().getOsgiOs())) {
			return true;
		}
		return false;
	}
	
	private boolean shouldGetTouchPointData(Entry<JavaPlatform, File> entry){
		if("win32".equals(entry.getKey().getOsgiOs())){
			return false;
		}else if("macosx".equals(entry.getKey().getOsgiOs())){
			if(this.version.compareTo(Version.parseVersion("1.7.0")) >= 0){
				//support for mac os/x jre
				return true;
			}
			return false;
		} else {
			//default is linux
			return true;
		}
	}

	/**
	 * Uses the repository's own factory when one is given. Both size properties are set to the
	 * file length because the archive is stored as is, and only when the descriptor is an
	 * ArtifactDescriptor.
	 */
	private static IArtifactDescriptor createArtifactDescriptor(IArtifactRepository artifactRepository, IArtifactKey key, File file) {
		final IArtifactDescriptor descriptor = artifactRepository != null ? artifactRepository.createArtifactDescriptor(key) : new ArtifactDescriptor(key);
		if (descriptor instanceof ArtifactDescriptor && file != null) {
			final ArtifactDescriptor artifactDescriptor = (ArtifactDescriptor) descriptor;
			artifactDescriptor.setProperty(IArtifactDescriptor.ARTIFACT_SIZE, Long.toString(file.length()));
			artifactDescriptor.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, Long.toString(file.length()));
		}
		return descriptor;
	}

	/**
	 * Returns the touchpoint instructions setting the VM and the permissions of the executables in the given entry's file.
	 * 
	 * @param entry Platform and file to inspect.
	 * @return Corresponding configure touchpoint instruction.
	 * @throws Exception
	 */
	private String getTouchPointData(Entry<JavaPlatform, File> entry) throws Exception  {
		
		// A null result means the file is not a tar.gz or has no owner-executable entries; both
		// cases throw here.
		String data = getConfiguration(entry);
		
		if (data != null) {
			return data;
		}
		
		throw new IllegalArgumentException(MessageFormat.format("File {0} does not contain executable permissions data", entry.getValue().getAbsoluteFile()));
	}
	
	/**
	 * For a tar.gz, converts it to zip in both branches, so the entry points at the zip even when
	 * null is returned.
	 */
	private String getConfiguration(Entry<JavaPlatform, File> entry) throws Exception{
		if(!this.isTGZFile(entry.getValue())){
			Logger.getLogger(this.getClass().getName()).log(Level.INFO, new StringBuilder("Can not get touch point data from file ").append(entry.getValue().getName()).toString());
			return null;
		}
		
		Entry<TGZMode, Set<String>> zipData = getExecutablesFromTGZ(entry.getKey(), entry.getValue());

		if(zipData != null && zipData.getValue() != null && !zipData.getValue().isEmpty()){
			this.convertTGZtoZipFile(entry, zipData.getKey());
			
			StringBuffer sb = new StringBuffer();
			sb.append("setVM(jvmHome:@artifact);");
			// For executables bin/java and bin/keytool the result reads
			// "setVM(jvmHome:@artifact);chmod(targetDir:@artifact,targetFile:bin/java,
			// permissions:755);chmod(…bin/keytool…)"; the order follows HashSet iteration.
			for(String entryName : zipData.getValue()){
				sb.append(new StringBuilder("chmod(targetDir:@artifact,targetFile:").append(entryName).append(", permissions:755);").toString());
			}
			return sb.toString();
			
		} else {
			this.convertTGZtoZipFile(entry, zipData.getKey());
			return null;
		}
	}

	/**
	 * The check is case-insensitive; ".gz" already covers ".tar.gz".
	 */
	private boolean isTGZFile(File file){
		if(file == null){
			return false;
		}
		String name = file.getName().toLowerCase();
		if(name.endsWith(".gz") || name.endsWith(".tgz") || name.endsWith(".tar.gz")){
			return true;
		}
		return false;
	}
	
	private boolean isZipFile(File file){
		if(file == null){
			return false;
		}
		String name = file.getName().toLowerCase();
		if(name.endsWith(".zip")){
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the zip to the pack work directory under getJREFileName plus ".zip" and repoints the
	 * entry at it. Read and write failures are logged and thrown, and the entry is then left as it
	 * was.
	 */
	private void convertTGZtoZipFile(Entry<JavaPlatform, File> entry, TGZMode tgzMode) throws IOException{	
		File tgzFile = entry.getValue();
		File zipFile = new File(this.packWorkDirectory, MessageFormat.format("{0}.{1}.{2}_{3}.zip", this.packageJRE.getIuIDPrefix(), entry.getKey().getOsgiOs(), entry.getKey().getOsgiArch(), this.version)); 
		
		// Any earlier result is deleted; FileOutputStream below creates the file in either case.
		if (zipFile.exists()) {
			//already converted
			zipFile.delete();
		} else {
			zipFile.createNewFile();
		}
		
		ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			TarInputStream tarInputStream = new TarInputStream(new GZIPInputStream(new FileInputStream(tgzFile)));
			try{
				byte[] buffer = new byte[16384];
	
				TarEntry tarEntry;
				while ((tarEntry = tarInputStream.getNextEntry()) != null) {
					String entryName = tarEntry.getName();
					// Names are normalised as in getExecutablesFromTGZ, so chmod targets match the
					// zip entry names.
					if(entryName.startsWith("/")){
						entryName = entryName.substring(1);
					}
					if(entryName.startsWith("./")){
						entryName = entryName.substring(2);
					}
					
					//if mode is nested; we remove the parent
					if(TGZMode.NESTED.equals(tgzMode)){
						// On macOS only entries under Home are kept, for example
						// "jdk.jdk/Contents/Home/bin/java" becomes "bin/java" and
						// "jdk.jdk/Contents/Info.plist" is dropped.
						if(JavaPlatform.MACOSX32.equals(entry.getKey()) || JavaPlatform.MACOSX64.equals(entry.getKey())){
							if(!entryName.contains("Home")){
								//we only keep the Home directory
								continue;
							} 
							entryName = entryName.substring(entryName.indexOf("Home/")+5);
						} else {
							// Drops the first path segment, for example "jdk1.7.0_21/bin/java"
							// becomes "bin/java"; a name without "/" gets index 0 and stays
							// unchanged.
							entryName = entryName.substring(entryName.indexOf("/")+1);	
						}
					}
				
					// Catches the stripped parent itself, for example "jdk1.7.0_21/" or "…/Home/"
					// reduced to "".
					if (entryName.length() == 0) {
						// skip root
						continue;
					}
					
					ZipEntry zipEntry = new ZipEntry(entryName);
					// The size is set only when positive, so directories and empty files leave it
					// to the zip stream.
					if (tarEntry.getSize() > 0) {
						zipEntry.setSize(tarEntry.getSize());
					}
					zipOutputStream.putNextEntry(zipEntry);
	
					int r;
					// Reads stop at the end of the current tar entry, so each zip entry gets
					// exactly that entry's bytes.
					while ((r = tarInputStream.read(buffer)) >= 0) {
						zipOutputStream.write(buffer, 0, r);
					}
	
					zipOutputStream.closeEntry();
				}
			} finally{
				if (tarInputStream != null) {
					tarInputStream.close();
				}
			}
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Can not convert tgz file to zip", e);
			throw new IOException("Can not convert tgz file to zip", e);
		} finally {
			// The zip stream is closed even after a failure; a close failure is rethrown as
			// IOException.
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (Exception e) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Can not convert tgz file to zip", e);
					throw new IOException("Can not convert tgz file to zip", e);
				}
			}
		}
		
		// Reached only on success; through the map entry, platforms now holds the zip for this
		// platform.
		entry.setValue(zipFile);
	}

	
	/**
	 * Return the layout mode and the set of executable files inside the given tar.gz file.
	 * 
	 * @param javaPlatform Platform the file belongs to.
	 * @param file File to read.
	 * @return Layout mode of the archive and set of executable entries inside the file.
	 * @throws Exception
	 */
	private Entry<TGZMode, Set<String>> getExecutablesFromTGZ(JavaPlatform javaPlatform, File file) throws Exception{
		TarInputStream tarInputStream = new TarInputStream(new GZIPInputStream(new FileInputStream(file)));
		Set<String> executables = new HashSet<String>();
		TGZMode tgzMode = TGZMode.FLAT;
		try {
			TarEntry tarEntry;
			while ((tarEntry = tarInputStream.getNextEntry()) != null) {
				// Directories are skipped so their execute bits are not recorded as executables.
				if (tarEntry.getFileType() == TarEntry.DIRECTORY) {
					continue;
				}

				String entryName = tarEntry.getName();
				if(entryName.startsWith("/")){
					entryName = entryName.substring(1);
				}
				if(entryName.startsWith("./")){
					entryName = entryName.substring(2);
				}
				
				// The path of the java launcher decides the layout. For a JDK,
				// "jdk1.7.0_21/bin/java" (3 segments) is NESTED, while "jre/bin/java" is not. For
				// a JRE, any launcher below two segments is NESTED. Once NESTED, the mode never
				// returns to FLAT.
				if(entryName.endsWith("bin/java") || entryName.endsWith("bin/java.exe")){
					//inspect if we are missing depth on the file
					IPath path = new Path(entryName);
					if(("true").equals(this.packageJRE.getJdk()) && path.segmentCount() > 2 && !path.segment(0).equals("jre")){
						//entries are nested below a parent directory
						tgzMode = TGZMode.NESTED;
					} else if(!("true").equals(this.packageJRE.getJdk()) && path.segmentCount() > 2){
						//entries are nested below a parent directory
						tgzMode = TGZMode.NESTED;
					}
				}
				
				// The octal 0100 is the owner-execute permission bit of the tar mode.
				if ((tarEntry.getMode() & 0100) == 0100) {
					executables.add(entryName);
				}
				
			}
			
			// Executable names are stripped the same way convertTGZtoZipFile strips entry names,
			// so chmod targets point at real zip entries.
			if(TGZMode.NESTED.equals(tgzMode)){
				//strip the nesting parent from the executable names
				Set<String> suppliedExecutables = new HashSet<String>();
				for(String name : executables){
					if(JavaPlatform.MACOSX32.equals(javaPlatform) || JavaPlatform.MACOSX64.equals(javaPlatform)){
						suppliedExecutables.add(name.substring(name.indexOf("Home/")+5));
					} else {
						suppliedExecutables.add(name.substring(name.indexOf("/")+1));
					}
				}
				executables = suppliedExecutables;
			}
		} finally {
			tarInputStream.close();
		}
		
		MapEntry<TGZMode, Set<String>> entry = new MapEntry<TGZMode, Set<String>>();
		entry.setKey(tgzMode);
		entry.setValue(executables);
		return entry;
	}	
	
	private IProvidedCapability[] generateJRECapability(String iuId, Entry<JavaPlatform, File> entry){
		List<IProvidedCapability> list = new ArrayList<IProvidedCapability>();
		//default capability
		list.add(MetadataFactory.createProvidedCapability("org.eclipse.equinox.p2.iu", iuId, this.version));
		
		//from packagejre
		for(CapabilityJRE cap : this.packageJRE.getProvidedCapabilities()){
			list.add(MetadataFactory.createProvidedCapability(cap.getNamespace(), cap.getName(), this.version));
		}
		return list.toArray(new IProvidedCapability[list.size()]);
	}
	
	private InstallableUnitDescription generateJREIUData(Entry<JavaPlatform, File> entry){
		InstallableUnitDescription iu = new InstallableUnitDescription();
		iu.setVersion(this.version);
		// The id is prefix.os.arch, for example "p.linux.x86"; String.valueOf turns a null prefix
		// into "null".
		iu.setId(new StringBuilder(String.valueOf(this.packageJRE.getIuIDPrefix())).append(".").append(entry.getKey().getOsgiOs()).append(".").append(entry.getKey().getOsgiArch()).toString());
		// Singleton, so only one IU with this id can be installed at a time.
		iu.setSingleton(true);
		iu.setFilter(entry.getKey().getFilter());
		
		String title = this.packageJRE.getTitle();
		if(title == null){
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "PackageJRE does not have a title");
			title = "Oracle Java";
		}
		iu.setProperty(IInstallableUnit.PROP_NAME, MessageFormat.format("{0} 1.{1}.0_{2} {3}", title, this.version.getSegment(1), this.version.getSegment(3), this.getFriendlyOSName(entry.getKey().getOsgiOs())));
		iu.setProperty(IInstallableUnit.PROP_DESCRIPTION, MessageFormat.format("{0} version {1}", title, this.version));
		// Same pattern as the name, with "Java JDK VM" when jdk is "true" and "Java VM" otherwise.
		iu.setProperty("com.privavik.pulse.jvm.id", MessageFormat.format("{0} 1.{1}.0_{2} {3}", "true".equals(this.packageJRE.getJdk()) ? "Java JDK VM" : "Java VM" ,this.version.getSegment(1), this.version.getSegment(3), this.getFriendlyOSName(entry.getKey().getOsgiOs())));

		iu.setCapabilities(this.generateJRECapability(iu.getId(), entry));
		
		return iu;
	}
	
	/**
	 * Unknown OS names map to an empty string.
	 */
	private String getFriendlyOSName(String osName){
		if("linux".equals(osName)){
			return "Linux";
		} else if ("win32".equals(osName)){
			return "Windows";
		} else if ("macosx".equals(osName)){
			return "OSX";
		}
		return "";
	}
	
	
	/**
	 * generateUpdateSite deletes this subfolder of the output folder when it finishes.
	 */
	private static File getWorkDirectory(File destination) {
		return new File(destination, "work");
	}

}
