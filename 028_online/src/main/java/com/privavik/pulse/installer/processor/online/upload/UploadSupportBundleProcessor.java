/*
 * Uploads a support bundle file with a text description to the server and keeps retrying until an
 * upload succeeds. run builds a title and description from ISupportUploadContext, then adds any
 * statuses held in IUnexpectedErrorContext, formatted recursively by appendStatus and printStatus.
 * Each pass of its loop builds a fresh SupportBundleUploadRequest and executes it; the loop is
 * left by break only after execute returns without throwing. On failure it logs, sets the
 * configured simple error description, enters UploadFailedBranch, then restores the earlier
 * description and tries again.
 */
package com.privavik.pulse.installer.processor.online.upload;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISupportUploadContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.IHttpConnectionRequest;
import org.eclipse.maynstall.client.core.IMaynstallRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;

/**
 * Processor for uploading Pulse support bundles.
 */
@ContextConsumer( {ISupportUploadContext.class, IConfigurationContext.class} )
@ContextProvider( IUnexpectedErrorContext.class )
@ConfigurationConsumer( UploadSupportBundleKeys.class )
@Branches( required = { UploadSupportBundleProcessor.UploadFailedBranch.class })
public class UploadSupportBundleProcessor extends Processor {

    // The request body is the message bytes followed directly by the bundle bytes, with no
    // separator; the Message-Length and Bundle-Length headers are what let the receiver split the
    // two.
    private static final class SupportBundleUploadRequest implements IMaynstallRequest {

        private File toUpload;
        private int rbID;
        private String title;
        private String replyToEmail;
        private byte[] message;
        private String reportToEmail;

        public SupportBundleUploadRequest(File toUpload, String replyToEmails,
                String title, String message, int rbID, String reportToEmail) {
            this.toUpload = toUpload;
            this.rbID = rbID;
            this.title = title;
            this.replyToEmail = replyToEmails;
            this.reportToEmail = reportToEmail;
            try {
                // The message is trimmed and encoded once here, so the lengths sent in toWire
                // match the bytes actually written. The Java platform must support UTF-8, so the
                // catch only wraps the checked exception.
                this.message = message.trim().getBytes( "UTF-8" );
            } catch( UnsupportedEncodingException cause ) {
                throw new RuntimeException( cause );
            }
        }

        @Override
        public String getRelativeURL() {
            return "/pulse/support/bundle";
        }

        @Override
        public Class<?> getResponseClass() {
            return MaynstallActionResponse.class;
        }

        /**
         * The flag is ignored; retrying is done by the loop in run, which builds a new request
         * each time.
         */
        @Override
        public void setAttemptRetry( boolean retry ) {
        }

        @Override
        public void toWire( IHttpConnectionRequest output ) throws IOException {
            output.setRequestProperty( "Message-Length", String.valueOf( message.length ) );
            // Content-Length covers both parts, for example a 1000-byte bundle and a 20-byte
            // message give 1020.
            output.setRequestProperty( "Content-Length", String.valueOf( toUpload.length() + message.length ) );
            output.setRequestProperty( "Bundle-Length", String.valueOf( toUpload.length() ) );
            output.setRequestProperty( "Uploader-Title", title );
            output.setRequestProperty( "Uploader-ReportTo", reportToEmail );
            output.setRequestProperty( "Uploader-ReplyTo", replyToEmail );
            output.setRequestProperty( "RealmBlueprint-ID", String.valueOf( rbID ) );
            output.setRequestProperty( "Pulse-ForcedUpload", String.valueOf( true ) );
            // Headers are set before the output stream is obtained, and the message is written
            // before the file, matching the order the length headers describe.
            OutputStream os = output.getOutputStream();
            os.write( message );
            FileInputStream inputStream = new FileInputStream( toUpload );
            try {
                StreamServices.copy( inputStream, os );
            } finally {
                inputStream.close();

            }
            os.flush();
        }

        public MaynstallActionResponse execute() throws HttpErrorResponse, IOException {
            // The cast holds because getResponseClass names MaynstallActionResponse as the
            // response type.
            return (MaynstallActionResponse)MaynstallActionServices.getInstance().getMaynstallClient().execute( this );
        }
    }

    @Override
    public int getTotalWork() {
        // Of these 50 units, run reports only one, and only when unexpected errors are appended.
        return 50;
    }

    @Override
    public SequenceResult run( IProgressMonitor monitor ) {
        ISupportUploadContext uploaderContext = getContextProvider()
            .getContext( ISupportUploadContext.class );

        String title = uploaderContext.getTitlePrefix() + " from " + uploaderContext.getEmail();
        // Carriage returns are stripped from the user's text so the description uses only \n line
        // endings.
        String fullErrorDescription = "Problem Overview:\n\n" + uploaderContext.getProblemOverview() + "\n\n" + "User Description:\n\n"
            + uploaderContext.getDescription().replace( "\r", "" );

        try {
            StringBuilder appendix = null;
            int errorNumber = 0;

            List<IStatus> unexpectedErrors = getContextProvider()
                .getContext( IUnexpectedErrorContext.class ).getErrors();

            // The appendix is added only for a non-null, non-empty list. With two errors it reads
            // "++ ERROR #1", the first status, "++ ERROR #2", the second, then "++ END OF ERRORS".
            if( unexpectedErrors != null && !unexpectedErrors.isEmpty() ) {
                appendix = new StringBuilder();
                for( IStatus status: unexpectedErrors ) {
                    errorNumber++;
                    appendix.append( "++ ERROR #" + errorNumber );
                    appendix.append( "\n" );
                    appendStatus( status, appendix );
                    appendix.append( "\n" );
                }
                appendix.append( "\n" );
                appendix.append( "++ END OF ERRORS" );
                fullErrorDescription += "\n\nUnexpected Errors:\n\n" + appendix.toString();
                monitor.worked( 1 );
            }
        } catch( Exception e ) {
            // fullErrorDescription is reassigned only after the whole appendix is built, so a
            // failure here sends the description without any partial error list.
            InstallLog.install().log( Level.WARNING, "Can not open support bundle", e );
        }
        
        while (true) {
            // Getters are called again on every pass, so context values changed while the failure
            // branch ran are used in the retry.
            SupportBundleUploadRequest uploadRequest = new SupportBundleUploadRequest( uploaderContext.getPathToBundle(), uploaderContext.getEmail(), title,
                    fullErrorDescription, uploaderContext.getRealmBlueprintID(), uploaderContext.getReportToEmail()
                );
    
            try {
                uploadRequest.execute();
                break;                
            } catch( Exception e ) {
                InstallLog.install().log( Level.SEVERE, "Unable to send support bundle", e );

                IUnexpectedErrorContext errorContext = getContextProvider()
                        .getContext( IUnexpectedErrorContext.class );
                // The current description is saved so the finally block can put it back after the
                // branch.
                String errorDescription = errorContext.getSimpleErrorDescription();
                try {
                    IConfigurationContext configurationContext = getContextProvider().getContext( IConfigurationContext.class );
                    
                    // set simple error description and enter failure branch
                    errorContext.setSimpleErrorDescription( configurationContext.get( UploadSupportBundleKeys.ERROR_DESCRIPTION ) );
                    // If branch returns, the finally block restores the description and the loop
                    // retries the upload.
                    branch( new UploadFailedBranch() );
                } finally {
                    // reset error description (if actually returned)
                    errorContext.setSimpleErrorDescription( errorDescription );
                }

            }
        }
        return SequenceResult.createNext();
    }

    // Walks the status tree depth-first: a multi-status is printed itself, then each child in
    // order; null children end the walk after the parent.
    private void appendStatus( IStatus errorStatus, StringBuilder appendix ) {
        if( errorStatus.isMultiStatus() ) {
            printStatus( errorStatus, appendix );
            IStatus[] children = errorStatus.getChildren();
            if( children == null ) {
                return;
            }
            for( IStatus status : children ) {
                appendStatus( status, appendix );
            }
        } else {
            printStatus( errorStatus, appendix );
        }
    }

    private void printStatus( IStatus status, StringBuilder builder ) {
        // Each entry is the status's toString, then the exception's stack trace if there is one,
        // then a newline.
        builder.append( status );
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter( writer );
        Throwable exception = status.getException();
        if( exception != null ) {
            exception.printStackTrace( printWriter );
        }
        builder.append( writer.toString() );
        builder.append( "\n" );
    }

    // As an inner class it hands back the enclosing processor's context provider, so the branch
    // sees the same contexts, including the error description set just before entering it.
    @BranchID( "upload-failed" )
    public class UploadFailedBranch implements IBranch {

        @Override
        public IScopedContextProvider getContextProvider() {
            return UploadSupportBundleProcessor.this.getContextProvider();
        }
    }
}
