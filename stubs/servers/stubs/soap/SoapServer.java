/*
 * A small SOAP 1.1 endpoint for the bundled cn.com.talletia SOAP client (WebServiceManager over the
 * kSOAP2 replacement in stubs/java). It speaks the .NET style that client writes: the operation is
 * the body's first element (namespace http://tempuri.org/), its one string parameter holds the
 * request as JSON, and the answer is JSON in <Operation>Result. It computes its answers:
 *   Calculate  {"Op":"add"|"sub"|"mul"|"div","A":number,"B":number}
 *              -> {"RC":"1","RM":"success","Result":number}; {"RC":"0","RM":"division by zero"} for div by 0
 *   another operation, no SOAP envelope, a parameter that is no JSON object, an unknown Op
 *              -> SOAP Fault (HTTP 500), faultcode soap:Client
 * Paths: /soap takes plain requests. /soap/secure takes only encrypted ones (HttpCryptoManager's
 * per-URL payload encryption): with X-Crypto-Flag: Y and X-Crypto-Algo: rsa the parameter is
 * decrypted with this server's private key and the answer encrypted with the app's public key, sent
 * with the same X-Crypto-* headers; a plain request there gets a Fault. The keys pair with the ones
 * in res/xml/map_http_crypto_config.xml.
 *
 * Usage: java stubs.soap.SoapServer <port|0>   (the port taken is printed alone on the first line)
 */
package stubs.soap;

import cn.com.talletia.crypto.encdec.CryptoOperator;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapServer {

    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SECURE_PATH = "/soap/secure";

    /** This server's private key (PKCS#8, Base64); its public key is http_crypto_server_pub_key in map_http_crypto_config. */
    static final String SERVER_PRIVATE_KEY = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgEAAoGBANd6LM5Zqhq4hlwwL8Ks52vaEu77/lNkZLVN91j8"
            + "uJbYbIOuvL4dzy2PgkkjTKOQfqweRBMRWCyZ3rtvxG7Fp+njkPq3WckPNelweDICUfFReBPfVhOvmbJ741FM5oWc"
            + "t6gDWRTleVWG82orKGwLC4NWxxt4aBsET4CJy52GhNQxAgMBAAECgYAJcjCupx2e6EHznqUpWp0WjEvSMDfY/giw"
            + "LgfO3d1Vt40iRLG/f90KOUVT4XlFnlr/PqBrWZJM+j3aZ67r0DxpHtoPijuYEEtCokcTJiwuQVsS812L1CNbE3ZC"
            + "j8SPZlv4tLcxb1KyQ9+YluVsJoIvCVYTFelwBQ3jFCIdyFM4AQJBAOwUrDJmL2lABK5v9iRpefv1QX8RHIb0ej5Z"
            + "Km1ZzNI0gB/b982L3rMSA7vioxeagaADeh9Pdbo3QWKgPVOMtoECQQDpqHfWj2tSy9eci3K71yQ9bFcD0qA4T7+b"
            + "mubNzo5LgQLwD8SQ1P8yhdj6/SjsdiBR4wwCK/zWFnPm0WMC2iWxAkEAwAzpMG7Ubui3ZjiKooBzzbZsu7Pt4xOL"
            + "RqE+1IpTB0XSXRiS9FGurzoec4AhcRguD0AE3ufDO+Ore1Ij0Y4NAQJBALMQGEalwmnBLYsakuLBDVTFIiob0A1X"
            + "kE9/dkFiekoCpG20p78WfDwLty0htasBG+OlTB6d9zVaH5hT/rzA0QECQQCvrw7yBwKXVQmxLw9dhrn9z2Zh0imR"
            + "glYLwuphpwNNcBb7XJkdQ0vi6X28q07U1lSEnwBkLGEZRTtoAJebgAo4";

    /** The app's public key (X.509, Base64); its private key is http_crypto_app_pri_key in map_http_crypto_config. */
    static final String APP_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDHsE2+DuGF+IdEIW/eVnJnxjzhzfT9zaEiKq6ciH5T6aR3fEmo"
            + "YZTIyDmXoP3kXGLTmJxvKcsio7DR29khJJADvshNamlPwjsRaO58QmgOoYvy5doBjGQlXSDrU+hgYAdjvR2RHWFI"
            + "QaPPyOFvXoE6USr0C0lumDujnKjBaIczmwIDAQAB";

    /** A request the endpoint refuses with a SOAP Fault */
    static class Fault extends Exception {
        private static final long serialVersionUID = 1L;

        Fault(String message) {
            super(message);
        }
    }

    private HttpServer server;

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/soap", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            boolean secure = ex.getRequestURI().getPath().startsWith(SECURE_PATH);
            String flag = ex.getRequestHeaders().getFirst("X-Crypto-Flag");
            String algo = ex.getRequestHeaders().getFirst("X-Crypto-Algo");
            boolean encrypted = "Y".equals(flag) && CryptoOperator.ALGO_RSA.equalsIgnoreCase(algo);
            try {
                if (secure && !encrypted) {
                    throw new Fault("encrypted request required");
                }
                Element operation = operation(readAll(ex.getRequestBody()));
                String name = operation.getLocalName();
                List<Element> params = children(operation);
                String param = params.isEmpty() ? "" : params.get(0).getTextContent();
                if (encrypted) {
                    param = crypto("decrypt", param, SERVER_PRIVATE_KEY);
                }
                String answer = new Gson().toJson(answer(name, param));
                if (encrypted) {
                    answer = crypto("encrypt", answer, APP_PUBLIC_KEY);
                    ex.getResponseHeaders().set("X-Crypto-Flag", "Y");
                    ex.getResponseHeaders().set("X-Crypto-Algo", algo);
                    ex.getResponseHeaders().set("X-Crypto-Channel-Hash", String.valueOf(ex.getRequestHeaders().getFirst("X-Crypto-Channel-Hash")));
                }
                String ns = operation.getNamespaceURI() == null ? "" : operation.getNamespaceURI();
                send(ex, 200, "<" + name + "Response xmlns=\"" + escape(ns) + "\"><" + name + "Result>" + escape(answer)
                        + "</" + name + "Result></" + name + "Response>");
            } catch (Fault f) {
                send(ex, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(f.getMessage())
                        + "</faultstring></soap:Fault>");
            }
        } finally {
            ex.close();
        }
    }

    /** The answer of one operation, computed from its JSON request */
    static JsonObject answer(String operation, String json) throws Fault {
        if (!"Calculate".equals(operation)) {
            throw new Fault("unknown operation " + operation);
        }
        JsonObject req;
        try {
            JsonElement el = new JsonParser().parse(json);
            if (!el.isJsonObject()) {
                throw new Fault("the parameter is no JSON object");
            }
            req = el.getAsJsonObject();
            String op = req.has("Op") ? req.get("Op").getAsString() : "";
            double a = req.get("A").getAsDouble();
            double b = req.get("B").getAsDouble();
            JsonObject out = new JsonObject();
            if ("div".equals(op) && b == 0) {
                out.addProperty("RC", "0");
                out.addProperty("RM", "division by zero");
                return out;
            }
            double result;
            if ("add".equals(op)) {
                result = a + b;
            } else if ("sub".equals(op)) {
                result = a - b;
            } else if ("mul".equals(op)) {
                result = a * b;
            } else if ("div".equals(op)) {
                result = a / b;
            } else {
                throw new Fault("unknown Op " + op);
            }
            out.addProperty("RC", "1");
            out.addProperty("RM", "success");
            out.addProperty("Result", result);
            return out;
        } catch (RuntimeException e) {
            throw new Fault("invalid request: " + e.getMessage());
        }
    }

    private static String crypto(String what, String text, String key) throws Fault {
        try {
            CryptoOperator opr = new CryptoOperator();
            opr.setAlgo(CryptoOperator.ALGO_RSA);
            return "encrypt".equals(what) ? opr.encrypt(text, key) : opr.decrypt(text, key);
        } catch (Exception e) {
            throw new Fault("can not " + what + " the payload");
        }
    }

    /** The operation element: the first element of the envelope's Body */
    private static Element operation(byte[] request) throws Fault {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
            if (SOAP_ENV.equals(envelope.getNamespaceURI()) && "Envelope".equals(envelope.getLocalName())) {
                for (Element part : children(envelope)) {
                    if ("Body".equals(part.getLocalName()) && !children(part).isEmpty()) {
                        return children(part).get(0);
                    }
                }
            }
        } catch (Exception e) {
            throw new Fault("no SOAP 1.1 envelope: " + e.getMessage());
        }
        throw new Fault("no SOAP 1.1 envelope with a body");
    }

    private static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: SoapServer <port|0>");
            System.exit(2);
        }
        System.out.println(new SoapServer().start(Integer.parseInt(args[0])));
        System.out.flush();
    }
}
