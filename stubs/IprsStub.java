// Stand-in for the IPRS SOAP service, which can't be had here: a small HTTP server on loopback,
// written from what telriria.TestIprsURL posts and reads. It answers Login against the account it is
// given, and GetDataByIdCard, GetDataByAlienCard and GetDataByPassport from stubs/records.txt.
// Run from the project's root: java stubs/IprsStub.java <port> <log> <pass>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class IprsStub {

    private static final String ACTION = "http://tempuri.org/IServiceIPRS/";
    private static final String NOT_FOUND = "NOT-FOUND";
    private static final Path DIR = Path.of("stubs");

    private static String log;
    private static String pass;
    private static final List<String[]> records = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        log = args[1];
        pass = args[2];
        for (String line : Files.readAllLines(DIR.resolve("records.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                records.add(line.split("\\|", -1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", IprsStub::handle);
        server.start();
        System.out.println("IPRS stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        int code = 200;
        String body;
        try {
            Element request = operation(exchange.getRequestBody());
            String name = request.getLocalName();
            if (!action.equals(ACTION + name)) {
                throw new IllegalArgumentException("SOAPAction " + action + " does not match " + name);
            }
            Map<String, String> fields = fields(request);
            if (name.equals("Login")) {
                boolean ok = log.equals(fields.get("log")) && pass.equals(fields.get("pass"));
                body = "<LoginResponse xmlns=\"http://tempuri.org/\"><LoginResult>" + ok + "</LoginResult></LoginResponse>";
            } else if (name.equals("GetDataByIdCard") || name.equals("GetDataByAlienCard") || name.equals("GetDataByPassport")) {
                body = lookup(name, fields);
            } else {
                throw new IllegalArgumentException("Unknown operation " + name);
            }
        } catch (Exception e) {
            code = 500;
            body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></s:Fault>";
        }
        byte[] reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    // The first element inside the SOAP Body, such as tem:Login.
    private static Element operation(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        Element body = (Element) builder.parse(in)
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("Empty SOAP Body");
    }

    private static Map<String, String> fields(Element request) {
        Map<String, String> fields = new HashMap<>();
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                fields.put(n.getLocalName(), n.getTextContent().trim());
            }
        }
        return fields;
    }

    // A record is card|number|serial|error|date_of_birth|gender|first_name|surname|other_name|signature|photo|fingerprint.
    // An ID or alien card is found by id_number, or by serial_number when id_number is empty; a passport by passport_number.
    private static String lookup(String name, Map<String, String> fields) throws IOException {
        String card = name.substring("GetDataBy".length());
        String number = fields.getOrDefault(card.equals("Passport") ? "passport_number" : "id_number", "");
        int column = 1;
        if (number.isEmpty() && !card.equals("Passport")) {
            number = fields.getOrDefault("serial_number", "");
            column = 2;
        }
        String[] found = null;
        for (String[] r : records) {
            if (r[0].equals(card) && !number.isEmpty() && r[column].equals(number)) {
                found = r;
            }
        }
        StringBuilder result = new StringBuilder("<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name
                + "Result xmlns:a=\"http://schemas.datacontract.org/2004/07/IPRSManager\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        if (found == null) {
            result.append(tag("ErrorOcurred", NOT_FOUND));
        } else {
            String photo = found[10].isEmpty() ? "" : Base64.getEncoder().encodeToString(Files.readAllBytes(DIR.resolve(found[10])));
            result.append(tag("Date_of_Birth", found[4])).append(tag("ErrorOcurred", found[3]))
                    .append(tag("Fingerprint", found[11])).append(tag("First_Name", found[6]))
                    .append(tag("Gender", found[5])).append(tag("Other_Name", found[8]))
                    .append(tag("Photo", photo)).append(tag("Signature", found[9]))
                    .append(tag("Surname", found[7]));
        }
        return result.append("</" + name + "Result></" + name + "Response>").toString();
    }

    private static String tag(String name, String value) {
        return "<a:" + name + ">" + escape(value) + "</a:" + name + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
