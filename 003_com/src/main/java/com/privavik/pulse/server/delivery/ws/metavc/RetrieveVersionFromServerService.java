package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.Directory;
import com.privavik.pulse.common.delivery.model.metavc.SyncPolicyType;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedFile;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeleteFileOnCloseInputStream;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RevertChangesRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RevertChangesResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Service that retrieves a clean copy of a specific version from the server.
 */
@SuppressWarnings("nls")
public class RetrieveVersionFromServerService
extends AuthenticatedAdminWebService<RevertChangesRequest,RevertChangesResponse> {

    /**
     * Serialization id for this service class.
     */
    private static final long serialVersionUID = -5665707154765805294L;

    /**
     * Public constructor
     */
    public RetrieveVersionFromServerService() {
        super(RevertChangesRequest.class);
    }

    @Override
    protected RevertChangesResponse invokeAuthenticated(
            final RevertChangesRequest request) throws Exception {
        // All work is in revert(); the base class invokes this only after authentication.
        return revert(request);
    }

    /*
     * Produce a clean image of the version requested. 
     */
    private RevertChangesResponse revert(final RevertChangesRequest request) throws Exception {
        final SortedSet files = request.getFiles();

        //map files at that version
        final Map versionFiles = new HashMap();
        final Map changedFiles = new HashMap();
        
        final IPath root = new Path(getDataDirectory().getAbsolutePath());
        final IPath base = root.append(request.getVersionPath());
        final IPath versionPath = base.append(request.getVersion());
        // The request's path and version are appended to the data root. Both must still lie under
        // their parent, so a value such as "../x" cannot point the read elsewhere.
        if (!root.isPrefixOf(base) || !base.isPrefixOf(versionPath)) {
            throw new IllegalArgumentException("Version location outside of data directory: "
                    + request.getVersionPath() + "/" + request.getVersion());
        }

        //read the commit from server
        final File commitFile = versionPath.append("vc.meta").toFile();
        // The commit's unchanged-data list names files carried over from earlier versions without
        // a copy in this folder.
        final Commit commit =
            DeliveryMarshaller.getInstance().unmarshalFromFile(Commit.class, commitFile, false);

        //collect the files stored at the requested version
        PlatformServices.getInstance().depthFirstVisit(versionPath.toFile(), new IPlatformServices.FileVisitor() {
			
			public void handle(File file, IProgressMonitor monitor) throws InterruptedException {
				// Only plain files are mapped. Directories are skipped.
				if (file.isDirectory()) return;

	            if("vc.meta".equals(file.getName())) {
	                //skip the commit log
	                return;
	            }

	            // Skips entries named CVS and any file whose direct parent folder is named CVS.
	            if(".cvs".equals(file.getName()) ||
	               ".cvsignore".equals(file.getName()) || 
	               "CVS".equals(file.getName()) || 
	               "CVS".equals(file.getParentFile().getName())) {
	                
	                //ignore CVS tags
	                return;
	            }

	            if(".DS_Store".equals(file.getName())) {
	                //ignore Mac OS folder metadata
	                return;
	            }

	            //compute relative file name
	            final IPath relativePath = 
	                ((IPath) new Path(file.getAbsolutePath())).makeRelativeTo(versionPath);

	            //and map the physical paths by relative paths normalized at the final path
	            final IPath normalizedFinalPath = base.makeRelativeTo(root).append(relativePath);
	            // The key is the request version path plus the path inside the version, e.g.
	            // "proj/a/b.txt". It must match the client's VCFile virtual path for the lookup
	            // below.
	            versionFiles.put(normalizedFinalPath.toPortableString(), file);
				
			}
		}, new NullProgressMonitor());

        // Keys for unchanged files get the same prefix as keys for files found on disk.
        final IPath summarizedVersionPath = new Path(request.getVersionPath());

        //if there is an unchanged data object, we need to read data from other locations
        if(commit.getUnchangedData() != null &&
           commit.getUnchangedData().getUnchangedFiles() != null) {
            // These puts come after the disk scan, so an unchanged entry replaces a disk entry
            // with the same key.
            for (Iterator it = commit.getUnchangedData().getUnchangedFiles().iterator(); it.hasNext();) {
                final UnchangedFile uf = (UnchangedFile) it.next();
                
                //find the original location of the file
                File ucFile = 
                    base.append(uf.getFromVersion())
                        .append(uf.getFileName())
                    .toFile();

                
                //compute relative file name
                IPath relativePath = 
                    ((IPath) new Path(ucFile.getAbsolutePath())).makeRelativeTo(versionPath);

                //and map the file in the version files map in the new final name
                //on versioned paths
                relativePath = relativePath.removeFirstSegments(2);
                
                // Relative to versionPath, the stored copy reads "../<fromVersion>/<fileName>".
                // Dropping two segments leaves only the file name. For example, "../3/a/b.txt"
                // becomes "a/b.txt" and then "proj/a/b.txt".
                final IPath normalizedFinalPath = summarizedVersionPath.append(relativePath);
                versionFiles.put(normalizedFinalPath.toPortableString(), ucFile);
            }
        }

        final SortedSet deleteFiles = new TreeSet();
        final Set foundFileNames = new HashSet();

        //for all files in all directories (no structure needed)
        //we want to 1) keep what is equal, 2) replace what differs with
        //the corresponding version files and 3) do delete suggestions
        //for everything else
        for(Iterator vFileIt = files.iterator(); vFileIt.hasNext();) {
            VCFile vFile = (VCFile) vFileIt.next();
            // A null result means the requested version has no file at this virtual path.
            File file = (File) versionFiles.get(vFile.getVirtualPath());

            if(file != null) {
                //the file exists on the current version
                if(!isEquivalent(file, vFile)) {
                    //but it is different, send the version file
                    changedFiles.put(vFile.getVirtualPath(), file);
                }

                //signal that a file with that name has been matched
                foundFileNames.add(vFile.getVirtualPath());
            } else {
                if (!"vc.meta".equals(vFile.getFileName()) && !"vcroot.meta".equals(vFile.getFileName()))
                	deleteFiles.add(vFile);
                //the file does not exist on the current version, 
                //simply add the file to the delete set. 
                //vc.meta and vcroot.meta files are never sent for deletion.
            }
        }

        //version files the client does not have are sent as is.
        final Map unmatchedFiles = new HashMap(versionFiles);
        // foundFileNames holds both equal and changed matches. What remains is only files the
        // client does not have.
        unmatchedFiles.keySet().removeAll(foundFileNames);
        changedFiles.putAll(unmatchedFiles);

        //sync structure
        final Directory sureDelete = new Directory();
        // The deletion list is a single directory with an empty path, written as the first entry.
        sureDelete.setPath("");
        sureDelete.setFiles(deleteFiles);
        sureDelete.setPolicy(SyncPolicyType.VC);

        //write the delete and update response file
        //drop the response in a temporary file so that later we send
        //it down
        final File tempResponseFile = 
            File.createTempFile("revertTo", "response");
        final ZipOutputStream zOut = 
            new ZipOutputStream(new FileOutputStream(tempResponseFile));
        
        boolean written = false;
        try {
            //write deletions
            zOut.putNextEntry(new ZipEntry("__delete"));
            DeliveryMarshaller.getInstance().marshalToOutputStream(
                    sureDelete, zOut);
            zOut.closeEntry();
            
            //write changed to client files
            for (Iterator it = changedFiles.keySet().iterator(); it.hasNext();) {
                String path = (String) it.next();
                // Entry content is read from versionFiles by key, so every key in changedFiles
                // must also be a key there.
                File file = (File) versionFiles.get(path);
                
                ZipEntry entry = new ZipEntry(path);
                entry.setSize(file.length());
                entry.setTime(file.lastModified());
                zOut.putNextEntry(entry);

                FileInputStream fIn = new FileInputStream(file);
                try {
                    StreamServices.copy(fIn, zOut);
                } finally {
                    fIn.close();
                }
            }

            written = true;
        } finally {
            // Closing finishes the zip and its underlying file stream. This must happen before
            // length() below, or the size would miss the trailing zip data.
            try {
                zOut.close();
            } finally {
                if (!written) {
                    tempResponseFile.delete();
                }
            }
        }

        RevertChangesResponse response = new RevertChangesResponse();
        // The temporary zip is removed once the consumer closes this stream.
        response.setStream(new DeleteFileOnCloseInputStream(tempResponseFile), tempResponseFile.length());

        return response;
    }

    @Override
	protected ClientAuthorization getAuthorization(RevertChangesRequest request,
			AuthenticationKey key) {
        return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_RECEIVE_METADIR,
                (DeliveryWebServiceRequest) request);
	}

    /**
     * The data directory
     * @return the data root
     */
    protected File getDataDirectory() {
        // If the property is unset, new File(null) throws NullPointerException.
        return new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
    }
    
    /**
     * Determines if a client and a file version are the same. 
     * @param file the server-side data file
     * @param vFile the client-side counterpart
     * @return true if both files represent the same entity.
     */
    protected boolean isEquivalent(
            final File file,
            final VCFile vFile) throws Exception {
        //1st check length
        if(file.length() != vFile.getLength()) {
            return false;
        }

        //2nd check last modified date -- considering 1.5sec resolution
        if(!equivalentLastModified(file.lastModified(), vFile.getLastModified())) {
            return false;
        }

        //3rd check content hash -- very expensive
        if(!vFile.getCheckSum().equals(BinarySignatureService.calculateBinarySignature(file))) {
            return false;
            
        }
        
        return true;
    }

    //tolerates a 1.5 second difference between modification dates.
    private boolean equivalentLastModified(final long localLastModified, final long otherLastModified) {
        // The window is inclusive. With other = 10000, local values from 8500 to 11500 match,
        // while 11501 does not.
        if(localLastModified == otherLastModified) return true;

        //1.5 seconds up or down
        final int epsilon = 1500;

        if(localLastModified >= otherLastModified - epsilon
           && localLastModified <= otherLastModified + epsilon) return true;

        return false;
    }
}
