package com.privavik.pulse.client.delivery.ws;

import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class FileUploadServiceClient {
	private static final FileUploadServiceClient instance = new FileUploadServiceClient();
	
	private FileUploadServiceClient(){}
	
	public static FileUploadServiceClient getInstance(){
		return instance;
	}
	
	
	/**
	 * Uploads a file using the default Delivery Server that the Delivery Web Service Client talks to.
	 */
	public UploadedFileIdentifier upload(File file, IProgressMonitor monitor) throws DeliveryException, IOException {
	    return upload(DeliveryWebServiceClient.getInstance(), file, monitor);
	}
	
	
	/**
	 * Uploads a file using the provided delivery web service client.
	 */
	public UploadedFileIdentifier upload(DeliveryWebServiceClient client, File file, IProgressMonitor monitor) throws DeliveryException, IOException {
	    return upload(client, file, 4 * 1024 * 1024, monitor);
	}
	
	/**
	 * Uploads a file using the provided delivery web service client and chunk size (in bytes).
	 */
	public UploadedFileIdentifier upload(DeliveryWebServiceClient client, File file, int chunkSize, IProgressMonitor monitor) throws DeliveryException, IOException {
		DeliveryLog.io().log(Level.INFO, "Starting upload of " + file.getAbsolutePath());
		UploadedFileIdentifier fileIdentifier = null;
		
		FileUploadRequest request = new FileUploadRequest(file);
        long totalLength = file.length();
        // A 10 MiB file in 4 MiB chunks gives 3 chunks, the last holding 2 MiB. An empty file
        // gives 0 chunks, so nothing is sent and null is returned.
        int chunkCount = (int)Math.ceil((double)totalLength/(double)chunkSize);
        // There is one tick per chunk plus one for setup.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Uploading " + file.getName(), chunkCount+1);
        subMonitor.worked(1); // to indicate initialization

        try{
        	
    		for(int i=0; i<chunkCount; i++){
    	        request.setChunkIndex(i);
    	        // The long cast keeps offsets past 2 GiB from overflowing int.
    	        request.setChunkOffset((long)i * chunkSize);
    	        // Every chunk is chunkSize long except the last, which takes whatever remains.
    	        request.setPayloadLength((int)Math.min(totalLength - ((long)i * chunkSize), chunkSize));
    	        request.setPayloadChecksum(calculateChecksum(request, file));
    	        
    	        // Only the last chunk sets finalize.
    	        if(isLastChunk(i, chunkCount))
    	            request.setFinalize(true);
    
    	        FileUploadResponse response = null;
    	        
    	        int attempts = 0;
    	        // The waits grow by a second per attempt, 1 to 5 seconds, including after the last
    	        // attempt.
    	        while(attempts++<5){ // allow 5 attempts to upload a chunk before failing
    	            request.initProgressMonitor(subMonitor.newChild(1));
    	            response = client.invoke(request);
    	            
    	            if(response.isSuccess()) break;
    	            
    	            // if we're here, we failed... reset our attempt to the current chunk and wait a bit
    	            subMonitor.setWorkRemaining(chunkCount-i-1);
    	            
    	            try{ Thread.sleep(1000*attempts); }catch(InterruptedException e){ Thread.currentThread().interrupt(); throw new InterruptedIOException("Upload interrupted"); }
    	        }
    	        
    	        // Reaching this point unsuccessful means all 5 attempts failed, and the last
    	        // status is reported.
    	        if(!response.isSuccess())
    	            throw new DeliveryException(response.getStatus().getMessage(), response.getStatus().getException());
    	        
    	        // if we're here then things logically should be good to go...
    	        fileIdentifier = response.getFileIdentifier();
    	        // The identifier from each response is sent with the following chunks so they go
    	        // into the same upload.
    	        request.setFileIdentifier(fileIdentifier);
    		}
        
        } finally {
        	subMonitor.done();
        }

		DeliveryLog.io().log(Level.INFO, "Successfully uploaded " + file.getAbsolutePath() + " using file identifier: " + fileIdentifier);
		return fileIdentifier;
	}
	
	/**
	 * Calculates the CRC checksum value
	 * @return The 32 bits CRC checksum for the chunk of data that will be sent in the file upload request.
	 */
	private long calculateChecksum(FileUploadRequest request, File f) throws IOException{
	    CRC32 checksum = new CRC32();
	    InputStream is = new BufferedInputStream(new FileInputStream(f));
	    is.skip(request.getChunkOffset());
	    InputStream lis = new FileUploadRequest.LimitedLengthInputStream(is, request.getPayloadLength());
	    CheckedInputStream uncompressedCheckedData = new CheckedInputStream(lis, checksum);
	    
	    try{
	        byte[] buffer = new byte[2048];
	        
	        // Reading to the end feeds exactly the chunk's bytes into the CRC.
	        while (uncompressedCheckedData.read(buffer) >= 0)
	        {}
	        return checksum.getValue();
	    } finally {
	        uncompressedCheckedData.close();
	    }
	}
	
	
	private boolean isLastChunk(int currentChunk, int totalNumberOfChunks){
		if(currentChunk+1==totalNumberOfChunks) return true;
		else return false;
	}
}
