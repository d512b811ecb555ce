/*
 * Asks the server for the update sites currently in use and prints them sorted, followed by a
 * count. requestUsedSites sends a getUsedUpdateSites action, and ErrorHandlingBinaryResponse
 * decodes the reply. A non-200 status or an XML reply marks an error, while any other reply is
 * kept as a binary stream. The stream is read as UTF strings up to an empty one, each added to a
 * sorted set. Every failure becomes a message in the inherited errors list rather than an
 * exception to the caller.
 */
package com.privavik.pulse2.tools.site;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.IHttpConnectionResponse;
import org.eclipse.maynstall.client.core.IMaynstallResponse;
import org.eclipse.maynstall.client.core.MaynstallActionException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ListUsedSitesTool extends AbstractSiteTool {
    
    public void list(IProgressMonitor monitor) {
        // A TreeSet keeps the sites sorted and drops duplicates, so the printed count is of
        // distinct sites.
        SortedSet<String> sites = new TreeSet<String>();
        requestUsedSites(sites, monitor);
        for (String site : sites)
            System.out.println(site);
        // The count is printed even when the request failed; it is then 0, or only the sites read
        // before the failure, and the reason is in getErrors().
        System.out.println(MessageFormat.format("There are {0} update sites currently in use.", sites.size()));
    }
    
    private void requestUsedSites(SortedSet<String> sites, IProgressMonitor monitor) {
        // The number of sites is not known in advance, so after each site the remaining work is
        // reset to 153. Each site thus uses 1/154 of what is left, and the bar approaches its end
        // without reaching it until done().
        SubMonitor progress = SubMonitor.convert(monitor, 154);
        // Overriding getResponseClass makes the client build its reply as
        // ErrorHandlingBinaryResponse, and the cast below depends on that.
        MaynstallActionRequest request = new MaynstallActionRequest() {
            public Class<?> getResponseClass() {
                return ErrorHandlingBinaryResponse.class;
            }
        };
        request.setAction("getUsedUpdateSites");
        DataInputStream is = null;
        try {
            ErrorHandlingBinaryResponse response = (ErrorHandlingBinaryResponse) MaynstallActionServices
                    .getInstance().getMaynstallClient().execute(request);
            if (!response.isError()) {
                is = new DataInputStream(
                        new BufferedInputStream(response.getInputStream()));
                String nextUrl;
                // the list is terminated by an empty string
                while ((nextUrl = is.readUTF()).length() > 0) {
                    sites.add(nextUrl);
                    progress.worked(1);
                    progress.setWorkRemaining(153);
                }
            }
            else {
                // Reached when the reply was XML without an exception element: isError is set and
                // no binary stream exists.
                errors.add("An error occurred while accessing used update sites.");
            }
        } catch (Throwable t) {
            // Catches every failure, including the IOException or MaynstallActionException thrown
            // while decoding the reply, and records it with its message instead of passing it on.
            errors.add("An error occurred while accessing used update sites.\n" + t.getMessage());
        } finally {
            if (is != null) {
                try {
                    // Closing the DataInputStream closes the wrapping stream built in fromWire,
                    // and that close calls response.cleanup().
                    is.close();
                } catch (IOException e) {
                    // nothing more can be done here
                }
            }
            progress.done();
        }
    }
    
    /**
     * Decodes the HTTP reply. Only a 200 reply whose Content-Type is not text/xml yields an input
     * stream; an XML reply sets isError and is parsed so that a server exception can be rethrown.
     */
    public static class ErrorHandlingBinaryResponse implements IMaynstallResponse {
        
        private InputStream inputStream;
        private boolean isError;
        
        private Document document;
        
        public void fromWire(final IHttpConnectionResponse response)
                throws IOException {
            // On any status other than 200 the connection is released before the IOException is
            // thrown, because no stream will be handed out to release it later.
            if (response.getResponseCode() != 200) {
                response.cleanup();
                isError = true;
                throw new IOException("Error from HTTP server [" + 
                        response.getResponseCode() + " - " + response.getResponseMessage() +
                        "]");
            } else {
                String headerValue = response.getHeaderField("Content-Type");
                if ("text/xml".equals(headerValue)) {
                    isError = true;
                    InputStream is = null;
                    InputStreamReader isr = null;
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // This parser feature makes any document carrying a DOCTYPE declaration
                        // fail to parse, which ends in the IOException below.
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        is = new BufferedInputStream(response
                                .getInputStream(), 64 * 1024);
                        // A GZIP-Compressed header of exactly "true" means the body is gzip data,
                        // so it is decompressed before being decoded as UTF-8.
                        headerValue = response.getHeaderField("GZIP-Compressed");
                        if ("true".equals(headerValue)) {
                            is = new GZIPInputStream(is);
                        }
                        isr = new InputStreamReader(is, "UTF-8");
                        document = builder.parse(new InputSource(isr));
                    } catch (Exception e) {
                        IOException ioe = new IOException(
                                "Error parsing response for ["
                                        + getClass().getName() + "]");
                        ioe.initCause(e);
                        throw ioe;
                    } finally {
                        try {
                            // Closing the reader also closes the stream under it, so the stream is
                            // closed directly only when the reader was never created. cleanup runs
                            // even if a close throws.
                            if (isr != null) {
                                isr.close();
                            } else if (is != null) {
                                is.close();
                            }
                        } finally {
                            response.cleanup();
                        }
                    }
                    
                    // Only the first exception element is used. Without one, the method returns
                    // normally with isError set and no input stream.
                    Element elem = getFirstElementByName("exception");
                    if (elem != null) {
                        throw new MaynstallActionException(elem);
                    }
                } else {
                    // The stream handed to callers releases the connection when closed, so whoever
                    // reads it owns the cleanup.
                    inputStream = new FilterInputStream(response.getInputStream()) {
                        public void close() throws IOException {
                            super.close();
                            response.cleanup();
                        }
                    };
                }
            }
        }
        
        private Element getFirstElementByName(String name) {
            // Relies on document, which is set only in the XML branch of fromWire. Returns the
            // first matching element, or null.
            NodeList nodeList = document.getElementsByTagName(name);
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (!(nodeList.item(i) instanceof Element))
                    continue;
                return (Element) nodeList.item(i);
            }
            return null;
        }

        @Override
        public InputStream getInputStream() {
            return inputStream;
        }

        @Override
        public boolean isError() {
            return isError;
        }

        @Override
        public void fromWire(InputStream is) throws IOException {
            // Takes the stream as it is, without status or content-type checks and without setting
            // isError.
            inputStream = is;
        }
    }
}
