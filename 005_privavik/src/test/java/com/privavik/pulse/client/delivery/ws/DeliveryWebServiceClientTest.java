/*
 * Tests the delivery web service client against an HTTP server in the same process on a loopback
 * port. Both sides marshal the nested request and response classes with the shared
 * DeliveryMarshaller. The client sends them, the handlers echo or stream back, and the tests
 * assert on what the handlers report. All tests share the server and client made in start, and the
 * client version set there shows up in every echo answer.
 */
package com.privavik.pulse.client.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

/**
 * The client's wire rules against a small HTTP server: how request bodies are sent, how a streamed
 * reply is handed back, and how an expired client is reported.
 */
class DeliveryWebServiceClientTest {

    /**
     * Started once for the class on a port the system picks, and stopped in stop.
     */
    private static HttpServer server;
    /**
     * Shared by the tests. The expired-client test sets its expiration callback on it.
     */
    private static DeliveryWebServiceClient client;

    /**
     * Answered by the echo handler, which reports the text length, client version and body
     * encoding.
     */
    @XmlRootElement(name = "echo-request")
    public static class EchoRequest extends DeliveryWebServiceRequest<EchoResponse> {
        private String text;
        /**
         * Points at the context registered as /ws/user/test/echo. The expired test sets it to
         * test/expired.
         */
        private String path = "test/echo";

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Class<EchoResponse> getResponseClass() {
            return EchoResponse.class;
        }

        public WSPath getWSRelativePath() {
            return new WSPath(WSType.WSEND, path);
        }
    }

    /**
     * Carries extra binary streams through IBinaryStreamProvider. The echo handler reads a zipped
     * body back as this type, whose root element is zip-request.
     */
    @XmlRootElement(name = "zip-request")
    public static class ZipRequest extends EchoRequest implements IBinaryWebServiceRequest {
        private IBinaryStreamProvider streamProvider;

        /**
         * Keeps the provider out of the marshalled XML. Its streams travel as their own zip
         * entries instead.
         */
        @XmlTransient
        public IBinaryStreamProvider getStreamProvider() {
            return streamProvider;
        }

        public void setStreamProvider(IBinaryStreamProvider streamProvider) {
            this.streamProvider = streamProvider;
        }
    }

    @XmlRootElement(name = "echo-response")
    public static class EchoResponse extends AbstractDeliveryWebServiceResponse {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Expects a BinaryWebServiceResponse, so the client hands back raw bytes unless the reply is a
     * marshalled status.
     */
    @XmlRootElement(name = "file-request")
    public static class FileRequest extends DeliveryWebServiceRequest<BinaryWebServiceResponse> {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Class<BinaryWebServiceResponse> getResponseClass() {
            return BinaryWebServiceResponse.class;
        }

        public WSPath getWSRelativePath() {
            return new WSPath(WSType.WSEND, "test/file");
        }
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ws/user/test/echo", DeliveryWebServiceClientTest::echo);
        server.createContext("/ws/user/test/file", DeliveryWebServiceClientTest::file);
        // Answers 400 with a plain body starting EXPIRED_CLIENT and without the sdc-response
        // header.
        server.createContext("/ws/user/test/expired", exchange -> reply(exchange, 400, "EXPIRED_CLIENT client too old".getBytes(StandardCharsets.UTF_8), false));
        server.start();
        // Built from the port the server actually got.
        client = DeliveryWebServiceClient.clientFor(new MaynstallClient("127.0.0.1", server.getAddress().getPort(), "http"));
        // This version comes back in every echo answer as the request's client version.
        client.setClientVersion(new Version("4.6.0"));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Answers with the request's text and how its body came: plain, gzip or zip (entry names and contents). */
    private static void echo(HttpExchange exchange) throws IOException {
        // The whole body is read first so it can be taken as zip, gzip or plain.
        byte[] body = exchange.getRequestBody().readAllBytes();
        String how;
        // Checked in this order: zip by Content-Type, then gzip by the GZIP-Compressed header,
        // else plain.
        if ("application/zip".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            StringBuilder entries = new StringBuilder();
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body));
            // Each entry adds ",name=length". The __requestData entry holds the marshalled request
            // and replaces body, e.g. ",__requestData=N,first.bin=3000".
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                byte[] content = zip.readAllBytes();
                if (entry.getName().equals("__requestData")) {
                    body = content;
                }
                entries.append(',').append(entry.getName()).append('=').append(content.length);
            }
            how = "zip" + entries;
        } else if ("true".equals(exchange.getRequestHeaders().getFirst("GZIP-Compressed"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            how = "gzip";
        } else {
            how = "plain";
        }
        try {
            Class<? extends EchoRequest> type = how.startsWith("zip") ? ZipRequest.class : EchoRequest.class;
            EchoRequest request = DeliveryMarshaller.getInstance().unmarshalFromByteArray(type, body, false);
            EchoResponse response = new EchoResponse();
            // For "hello" sent plain, the text is "5:4.6.0:plain".
            response.setText(request.getText().length() + ":" + request.getClientVersion() + ":" + how);
            reply(exchange, 200, DeliveryMarshaller.getInstance().marshalToByteArray(response), true);
        } catch (Exception e) {
            // Any failure is answered with 500 and the exception text, so the reason shows in the
            // failing assertion.
            reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), false);
        }
    }

    /** Streams the bytes of the named file; an unknown name gets a marshalled error status. */
    private static void file(HttpExchange exchange) throws IOException {
        try {
            FileRequest request = DeliveryMarshaller.getInstance().unmarshalFromInputStream(FileRequest.class, exchange.getRequestBody(), false);
            // data.bin gets four raw bytes without the sdc-response header. Any other name gets a
            // marshalled error status with the header.
            if (request.getName().equals("data.bin")) {
                reply(exchange, 200, new byte[] { 0, 1, 2, (byte) 255 }, false);
            } else {
                BinaryWebServiceResponse response = new BinaryWebServiceResponse();
                response.setStatus(new Status(IStatus.ERROR, "test", "No file " + request.getName()));
                reply(exchange, 200, DeliveryMarshaller.getInstance().marshalToByteArray(response), true);
            }
        } catch (Exception e) {
            reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), false);
        }
    }

    /**
     * The standard flag sets sdc-response, marking the body as a marshalled response rather than
     * raw data. The exact length is sent before writing, and close ends the exchange.
     */
    private static void reply(HttpExchange exchange, int code, byte[] body, boolean standard) throws IOException {
        if (standard) {
            exchange.getResponseHeaders().set("sdc-response", "true");
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Test
    void requestBodyPlainGzipAndZip() throws Exception {
        EchoRequest small = new EchoRequest();
        small.setText("hello");
        // Five characters go as a plain body.
        assertEquals("5:4.6.0:plain", client.invoke(small).getText());

        EchoRequest large = new EchoRequest();
        large.setText("x".repeat(5000));
        // Five thousand characters go gzip-compressed, so the client's size threshold lies between
        // these two texts.
        assertEquals("5000:4.6.0:gzip", client.invoke(large).getText());

        ZipRequest zipped = new ZipRequest();
        zipped.setText("with streams");
        zipped.setStreamProvider(new IBinaryStreamProvider() {
            public Set<String> getStreamNames() {
                // One stream, first.bin, of 3000 zero bytes.
                return new LinkedHashSet<String>(Set.of("first.bin"));
            }

            public InputStream getStreamByName(String name) {
                return new ByteArrayInputStream(new byte[3000]);
            }
        });
        String answer = client.invoke(zipped).getText();
        // "with streams" has 12 characters. __requestData comes first, and its size is not
        // asserted.
        assertTrue(answer.startsWith("12:4.6.0:zip,__requestData="), answer);
        assertTrue(answer.endsWith(",first.bin=3000"), answer);
    }

    @Test
    void binaryResponseIsStreamedUnlessTheServerSendsAStatus() throws Exception {
        FileRequest request = new FileRequest();
        request.setName("data.bin");
        BinaryWebServiceResponse response = client.invoke(request);
        // The length is 4, the Content-Length of the four raw bytes.
        assertEquals(4, response.getLength());
        try (InputStream in = response.getStream()) {
            assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, in.readAllBytes());
        }

        request.setName("missing.bin");
        response = client.invoke(request);
        // Here the reply carried a marshalled error status, so the response is not a success and
        // holds the server's message.
        assertFalse(response.isSuccess());
        assertEquals("No file missing.bin", response.getStatus().getMessage());
    }

    @Test
    void expiredClientIsReportedToTheCallback() {
        // A one-element array, so the lambda can set it.
        boolean[] expired = { false };
        client.setClientExpirationCallback(() -> expired[0] = true);
        EchoRequest request = new EchoRequest();
        request.setText("late");
        // The private path field is reachable because the request class is nested in this class.
        request.path = "test/expired";
        WebServiceException failure = assertThrows(WebServiceException.class, () -> client.invoke(request));
        assertTrue(expired[0]);
        // The cause is the server's expired-client answer, which the client also reported through
        // the callback.
        assertTrue(DeliveryWebServiceClient.isExpiredClientException(failure.getCause()), failure.getCause().getMessage());
    }

    @Test
    void tokenBuildsOnlyItsLicensedPacks() {
        AuthenticationKey token = new AuthenticationKey();
        token.setRestrictions(Arrays.asList(new AuthenticationRestriction(AuthenticationRestrictionType.AUTHORIZE_API_USAGE),
                new AuthenticationRestriction(AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, "pack.a")));
        // A separate client, so the shared client's authentication stays as it was; no request is
        // sent.
        DeliveryWebServiceClient builder = DeliveryWebServiceClient.clientFor(new MaynstallClient("127.0.0.1", server.getAddress().getPort(), "http"));
        builder.setAuthentication(token);
        // Pack-build authorization is granted only for pack.a, so pack.b is refused even though
        // API usage is allowed.
        assertTrue(builder.hasAuthorizationFor(AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, "pack.a"));
        assertFalse(builder.hasAuthorizationFor(AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, "pack.b"));
    }
}
