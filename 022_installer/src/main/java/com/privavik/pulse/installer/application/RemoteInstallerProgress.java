/*
 * Listens on an ephemeral loopback port for one remote process and turns the binary messages it
 * sends into progress on this job's monitor and into install log records. The caller reads getPort
 * after construction, passes the port on, and then schedules the job. run accepts one connection,
 * checks a handshake, and reads type-tagged messages until the stream ends, then closes both
 * sockets.
 */
package com.privavik.pulse.installer.application;

import com.privavik.pulse.installer.log.InstallLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class RemoteInstallerProgress extends Job {

    private ServerSocket socket;
    private Socket connection;

    public RemoteInstallerProgress() throws IOException {
        super("Remote Installer Progress");
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(
                InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0));
        socket.setSoTimeout(5 * 60 * 1000);
    }

    /**
     * Progress is a SubMonitor of 1000 units. Each message is one type byte, followed by an int
     * for types 1 and 2, a double for 3, nothing for 4 to 6, and for 10 an int level, three UTF
     * strings and a long timestamp.
     */
    protected IStatus run(IProgressMonitor monitor) {
        SubMonitor progress = null;
        try {
            progress = SubMonitor.convert(monitor, 1000);
            int factor = 100;
            int updates = 10;

            connection = socket.accept();
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    connection.getInputStream()));
            // handshake value sent by the remote process
            if (in.readInt() != 1001)
                throw new IllegalStateException(
                        "Unable to successfully initialize remote invocation session");

            InstallLog.io().log(Level.INFO,
                    "Connected to remote process for progress reporting");
            // scale persists across messages, so worked and internal-worked amounts use the scale
            // set by the most recent begin-task message.
            int multiplier = 1;
            int scale = 1;
            while (true) {
                try {
                    byte type = in.readByte();
                    switch (type) {
                    case 1: // begin task
                        // The first ten begin-task messages scale by 100, 99, ... 91, and after
                        // that by 90; the task's worked units count by the same scale. For
                        // example, a first task of 5 units sets 500 remaining work, and each of
                        // its worked units is 100 ticks.
                        scale = Math.max(1, factor);
                        progress.setWorkRemaining(in.readInt() * scale);
                        if (updates > 0) {
                            updates--;
                            factor -= multiplier;
                        } else {
                            multiplier = 1;
                        }

                        break;
                    case 2: // worked
                        int ticks = in.readInt() * scale;
                        progress.worked(ticks);
                        break;
                    case 3: // internal worked
                        double amount = in.readDouble() * scale;
                        progress.internalWorked(amount);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        // ignored messages without payload
                        break;
                    case 10: // log message
                        // The level int goes through Level.parse, so standard values such as 800
                        // map to INFO. A record that cannot be read or parsed is dropped with a
                        // stack trace, and the loop goes on.
                        int level = in.readInt();
                        try {
                            String message = in.readUTF();
                            String clazz = in.readUTF();
                            String method = in.readUTF();
                            long timestamp = in.readLong();
                            LogRecord record = new LogRecord(
                                    Level.parse(String.valueOf(level)), message);
                            record.setSourceClassName(clazz);
                            record.setSourceMethodName(method);
                            record.setMillis(timestamp);
                            InstallLog.io().log(record);
                        } catch (Exception ex) {
                            // we don't strictly need messages to get through,
                            // so swallow this exception to avoid breaking the
                            // remote progress update stream
                            ex.printStackTrace();
                        }
                        break;
                    // An unknown type throws here, but the Throwable handler below catches it,
                    // prints it and keeps reading.
                    default:
                        throw new IllegalStateException(
                                "Unrecognized message from delegated client ["
                                        + type + "]");
                    }
                } catch (EOFException e) {
                    System.out.println("Disconnected from remote process");
                    // stream has closed, done here
                    return Status.OK_STATUS;
                } catch (IOException e) {
                    // Other read errors are printed and end the job as well.
                    e.printStackTrace();
                    return Status.OK_STATUS;
                } catch (Throwable e) {
                    // Anything other than an I/O error is printed, and the loop continues with the
                    // next message.
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // couldn't make a connection, guess there won't be any progress
            // updates
            ex.printStackTrace();
            // Covers an accept timeout, a failed handshake or any other setup error; the job still
            // reports OK.
            return Status.OK_STATUS;
        } finally {
            // Both sockets are closed on every exit; connection is null when accept never
            // returned.
            try {
                if (connection != null)
                    connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Valid right after construction, so the port can be published before the job is scheduled.
     */
    public int getPort() {
        return socket.getLocalPort();
    }

}
