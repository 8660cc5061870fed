/*
 * Stand-in for the payment gateway's SOAP transaction processor, which can't be reached from
 * here; it is not the real service. Start it with: java stubs/TransactionProcessor.java PORT
 * It listens on 127.0.0.1:PORT at /commerce/1.x/transactionProcessor, reads the posted request
 * and answers with a replyMessage built from it: the merchantReferenceCode echoed, a new
 * requestID, and ACCEPT/100 with a payerAuthValidateReply when payerAuthValidateService
 * run='true' carries a non-empty signedPARes, else REJECT/101. The signedPARes is not decoded.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransactionProcessor 
{
    private static final String NS = "urn:schemas-cybersource-com:transaction-data-1.137";
    private static final AtomicLong requestIds = new AtomicLong(System.currentTimeMillis() * 1000000L);

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/commerce/1.x/transactionProcessor", TransactionProcessor::handle);
        server.start();
        System.out.println("TransactionProcessor stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) 
        {
            body = "<c:replyMessage xmlns:c=\"" + NS + "\">" + reply(in.readAllBytes()) + "</c:replyMessage>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                + "<soap:Header/>\n<soap:Body>" + body + "</soap:Body>\n</soap:Envelope>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) 
        {
            out.write(bytes);
        }
    }

    private static String reply(byte[] request) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        String reply = "<c:merchantReferenceCode>" + escape(text(doc.getElementsByTagNameNS(NS, "merchantReferenceCode"))) + "</c:merchantReferenceCode>"
                + "<c:requestID>" + requestIds.incrementAndGet() + "</c:requestID>";
        Element service = (Element) doc.getElementsByTagNameNS(NS, "payerAuthValidateService").item(0);
        if (service != null && "true".equals(service.getAttribute("run"))
                && !text(service.getElementsByTagNameNS(NS, "signedPARes")).isEmpty()) 
        {
            return reply + "<c:decision>ACCEPT</c:decision><c:reasonCode>100</c:reasonCode>"
                    + "<c:payerAuthValidateReply><c:reasonCode>100</c:reasonCode></c:payerAuthValidateReply>";
        }
        return reply + "<c:decision>REJECT</c:decision><c:reasonCode>101</c:reasonCode>";
    }

    private static String text(NodeList nodes)
    {
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
