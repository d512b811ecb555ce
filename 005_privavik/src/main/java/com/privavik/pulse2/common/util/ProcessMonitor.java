/*
 * Starts an external process with stderr merged into stdout and drains its output in a background
 * Eclipse Job, so the output pipe keeps being emptied. ConsoleReader collects every byte in
 * memory, records when the last byte arrived, waits for the exit code, then sets hasFinished and
 * calls notifyAll on itself. waitForTermination waits on that same object until the reader
 * finishes or no output has arrived for the timeout; on timeout it cancels the reader but leaves
 * the process running. hasError, getErrorMessage and getCombinedOutput report from the reader's
 * state afterwards.
 */
package com.privavik.pulse2.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ProcessMonitor {

    /**
     * A Job that reads the console output of a process
     *
     */
    public static class ConsoleReader extends Job {
        private final Process process;
        private ByteArrayOutputStream combinedStream;
        /**
         * Becomes true only after a normal finish with exitCode stored. Cancellation or
         * interruption leaves it false, which hasError reports as an error.
         */
        private boolean hasFinished = false;
        /**
         * Initialised at construction, so the inactivity timeout counts from then until the first
         * byte arrives.
         */
        private long lastUpdateTime = System.currentTimeMillis();
        private int exitCode;
        
        public ConsoleReader (Process process) {
            super( "Process console reader");
            setSystem( true);
            setUser( false);

            this.process = process;
            this.combinedStream = new ByteArrayOutputStream();
        }
        
        @Override
        public IStatus run(IProgressMonitor monitor) {
            InputStream in = process.getInputStream();
            try {
                int read;
                // Cancellation is checked only when a byte arrives. While read blocks on a silent
                // process, cancel has no effect until more output or end of stream.
                while( -1 != (read = in.read())) {
                    if( monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }
                    combinedStream.write( read);
                    lastUpdateTime = System.currentTimeMillis();
                }
            } catch( IOException e) {
                // A read failure is recorded in the captured output instead of failing the job,
                // and the wait for exit still follows.
                e.printStackTrace( new PrintStream(combinedStream));
                // proceed
            } finally {
                try { in.close(); } catch( IOException ioe) {};
            }

            // wait for the process to finish completely - it might already be finished if we're here
            try {
                // The call returns immediately if the process has already exited. -1 marks an
                // interrupted wait.
                exitCode = process.waitFor();
            } catch( InterruptedException ie) {
                exitCode = -1;
                return Status.CANCEL_STATUS;
            }

            if( monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            
            hasFinished = true;
            // notifyAll requires this object's monitor, and waitForTermination waits on the same
            // object.
            synchronized (this) {
                notifyAll();
            }
            
            return Status.OK_STATUS;
        }
        
        public int getExitCode() {
            return exitCode;
        }
        
        /**
         * Decodes with the platform default charset. It can be called while the job runs and
         * returns the output captured so far.
         */
        public String getCombinedOut() {
            return new String( combinedStream.toByteArray());
        }
        
        public long getLastUpdateTime() {
            return lastUpdateTime;
        }
        
        public boolean hasFinished() {
            return hasFinished;
        }
    }

    private final Process process;
    private ConsoleReader consoleReader;

    /**
     * Reading starts at construction, so output is drained from the start.
     */
    public ProcessMonitor( Process p) {
        this.process = p;
        startReadingStreams();
    }

    public void startReadingStreams() {
        consoleReader = new ConsoleReader( this.process);
        consoleReader.schedule();
    }
    
    /**
     * timeout is inactivity in milliseconds, measured from the last output byte rather than the
     * total run time. With 5000, a process that prints every second is waited on indefinitely,
     * while one silent for 5 s gets its reader cancelled. wait(200) releases the monitor and wakes
     * at least every 200 ms, so the timeout is checked even without a notification. An interrupt
     * ends the wait early.
     */
    public void waitForTermination( final long timeout) {
        synchronized( consoleReader) {
            while( !consoleReader.hasFinished()) {
                if( System.currentTimeMillis() - consoleReader.getLastUpdateTime() >= timeout) {
                    /* only the reader is cancelled; the process itself is left running */
                    consoleReader.cancel();
                    break;
                }
                
                try {
                    consoleReader.wait( 200);
                } catch( InterruptedException ie) {
                    break;
                }
            }
        }
    }
    
    /**
     * An unfinished reader counts as an error, so call this after waitForTermination. Only a
     * finished process with exit code 0 passes.
     */
    public boolean hasError() {
        if( !consoleReader.hasFinished() || consoleReader.getExitCode() != 0) {
            return true;
        }
        return false;
    }
    
    public String getErrorMessage() {
        StringBuilder b = new StringBuilder();
        b.append( "Process exit code was ");
        b.append( consoleReader.getExitCode());
        String pout = consoleReader.getCombinedOut();
        if( pout != null) {
            b.append( "\nProcess output:\n");
            b.append( pout);
            b.append( "\n");
        }
        return b.toString();
    }

    public String getCombinedOutput() {
        return consoleReader.getCombinedOut();
    }
    
    public static ProcessMonitor exec(File directory, String... params) throws IOException {
        return exec(directory, null, params);
    }
    
    /**
     * startEnvironment entries are added to the inherited environment and override matching keys;
     * null leaves it unchanged. Because stderr is merged into stdout, the reader's single stream
     * captures both.
     */
    public static ProcessMonitor exec(File directory, Map<String,String> startEnvironment, String... params) throws IOException {
        ProcessBuilder builder =new ProcessBuilder(params);
        Map<String,String> environment = builder.environment();
        if (startEnvironment!=null){
            environment.putAll(startEnvironment);
        }
        builder.directory( directory);
        builder.redirectErrorStream( true);
        final Process p = builder.start();
        return new ProcessMonitor( p);
    }
    
    public void destroy() {
        process.destroy();
    }

    public boolean hasFinished() {
        return consoleReader.hasFinished();
    }
}
