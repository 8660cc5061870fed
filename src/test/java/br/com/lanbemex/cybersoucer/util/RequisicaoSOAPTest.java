/*
 * Tests RequisicaoSOAP.main end to end against a local HTTP server that stands in for the
 * transaction processor. Each test calls answer first, which starts a server and points the
 * transactionProcessor.url system property at it. Each test then runs main with no arguments and
 * checks what the handler recorded about the request, or what main printed. System.out is swapped
 * for an in-memory stream before each test and restored afterwards, and the property is cleared,
 * so tests do not see each other's state.
 */
package br.com.lanbemex.cybersoucer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RequisicaoSOAPTest 
{
    private static final String PATH = "/commerce/1.x/transactionProcessor";
    private static final String REPLY = "<?xml version=\"1.0\"?>\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
            + "<soap:Header/>\n<soap:Body><c:replyMessage xmlns:c=\"urn:schemas-cybersource-com:transaction-data-1.137\">\n"
            + "<c:merchantReferenceCode>1</c:merchantReferenceCode><c:decision>ACCEPT</c:decision><c:reasonCode>100</c:reasonCode>\n"
            + "</c:replyMessage></soap:Body>\n</soap:Envelope>";

    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test after main returns; encoding is
     * set only by the compression test and stays null otherwise.
     */
    private String method, soapAction, contentType, requestBody, encoding;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void captureOutput() throws Exception
    {
        originalOut = System.out;
        // Autoflush and UTF-8 let output() decode the captured bytes back exactly, including the
        // "ç" and "ã" of "Requisição".
        System.setOut(new PrintStream(out, true, "UTF-8"));
    }

    @After
    public void restore()
    {
        System.setOut(originalOut);
        System.clearProperty("transactionProcessor.url");
        if (server != null) server.stop(0);
    }

    private void answer(final int status, final String body) throws Exception
    {
        // Port 0 makes the system choose a free port, which is then read back from
        // server.getAddress() when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, exchange -> {
            method = exchange.getRequestMethod();
            soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            requestBody = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The reply is compressed only when the client's Accept-Encoding lists the chosen
            // encoding, so a client that does not ask for compression gets the plain body.
            if (encoding != null && exchange.getRequestHeaders().getFirst("Accept-Encoding").contains(encoding)) {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                try (OutputStream os = "gzip".equals(encoding) ? new GZIPOutputStream(compressed) : new DeflaterOutputStream(compressed)) { os.write(bytes); }
                bytes = compressed.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", encoding);
            }
            // A length above zero sends a fixed Content-Length, for example 333 for a 333-byte
            // body; a length of 0 would switch the exchange to chunked encoding.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
        });
        server.start();
        System.setProperty("transactionProcessor.url", "http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    private String output()
    {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void postsTheRequestAndUnmarshalsTheReply() throws Exception
    {
        answer(200, REPLY);

        RequisicaoSOAP.main(new String[0]);

        assertEquals("POST", method);
        // SOAPAction must be the fixed test-gateway address even though the request goes to the
        // local URL.
        assertEquals("https://ics2wstesta.ic3.com/commerce/1.x/transactionProcessor", soapAction);
        assertTrue(contentType, contentType.startsWith("text/xml"));
        assertTrue(requestBody.contains("<urn:merchantID>YOUR_MERCHANT_ID</urn:merchantID>"));
        assertTrue(requestBody.contains("<urn:signedPARes>'eNqdmFmTqkoSgN"));
        // SOAP 1.1 allows only 0 or 1 for mustUnderstand
        assertTrue(requestBody.matches("(?s).*soapenv:mustUnderstand='[01]'.*"));
        String printed = output();
        int request = printed.indexOf("Requisição >>  " + requestBody);
        assertTrue(printed, request >= 0);
        // "Fim" has to be printed after the logged request, not merely somewhere in the output.
        assertTrue(printed, printed.indexOf("Fim") > request);
    }

    @Test
    public void aCompressedReplyIsUnmarshalled() throws Exception
    {
        // A fresh server is started for each encoding and stopped inside the loop, because @After
        // stops only the last one. The test passes if main throws nothing.
        for (String compression : new String[] { "gzip", "deflate" }) {
            encoding = compression;
            answer(200, REPLY);
            RequisicaoSOAP.main(new String[0]);
            server.stop(0);
        }
    }

    @Test
    public void anHttpErrorIsCaughtAndFimIsPrinted() throws Exception
    {
        answer(500, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode><faultstring>error</faultstring></soap:Fault></soap:Body></soap:Envelope>");

        RequisicaoSOAP.main(new String[0]);

        // An HTTP 500 with a SOAP Fault must not escape main, and "Fim" must be the last line
        // printed.
        assertTrue(output().endsWith("Fim" + System.lineSeparator()));
    }

    @Test
    public void aReplyWithoutSoapBodyFailsToUnmarshalAfterPrintingFim() throws Exception
    {
        // Envelope and Body carry no SOAP namespace, so the reply is expected to fail
        // unmarshalling with a JAXBException, and "Fim" must still be printed first.
        answer(200, "<Envelope><Body><replyMessage/></Body></Envelope>");

        try {
            RequisicaoSOAP.main(new String[0]);
            fail("expected JAXBException");
        } catch (JAXBException e) {
            assertTrue(output().endsWith("Fim" + System.lineSeparator()));
        }
    }
}
