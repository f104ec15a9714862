/*
 * Stand-in for the tax authority's (FURS) fiscal server, which can't be had here: an HTTPS server
 * on 127.0.0.1 that requires the client certificate, verifies the request token's RS256
 * signature with it and answers as the server does, with a token signed by its own signing key.
 */
package com.norvivia.shell.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class FursServer implements AutoCloseable {
    private final HttpsServer server;
    private final PrivateKey signKey;
    private final X509Certificate signCert;

    /**
     * tls: the server's key and certificate; trust: what client certificates must chain to;
     * sign: the key that signs the answers.
     */
    public FursServer(KeyStore tls, KeyStore trust, KeyStore sign, char[] password) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tls, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        String alias = keyAlias(sign, password);
        signKey = (PrivateKey) sign.getKey(alias, password);
        signCert = (X509Certificate) sign.getCertificate(alias);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParams = ssl.getDefaultSSLParameters();
                sslParams.setNeedClientAuth(true);
                params.setSSLParameters(sslParams);
            }
        });
        server.createContext("/", this::handle);
        server.start();
    }

    private static String keyAlias(KeyStore store, char[] password) throws Exception {
        for (String alias : java.util.Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) return alias;
        }
        throw new IllegalArgumentException("no key");
    }

    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) {
        try {
            X509Certificate client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] token = new JSONObject(body).getString("token").split("\\.");

            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(client);
            verifier.update((token[0] + "." + token[1]).getBytes(StandardCharsets.UTF_8));
            boolean signed = verifier.verify(Base64.getUrlDecoder().decode(token[2]));

            JSONObject request = new JSONObject(new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8));
            boolean invoice = request.has("InvoiceRequest");
            JSONObject document = invoice
                    ? request.getJSONObject("InvoiceRequest").optJSONObject("Invoice")
                    : request.optJSONObject("BusinessPremiseRequest") == null ? null
                    : request.getJSONObject("BusinessPremiseRequest").optJSONObject("BusinessPremise");

            JSONObject response = new JSONObject().put("Header", new JSONObject()
                    .put("MessageID", UUID.randomUUID().toString())
                    .put("DateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
            if (!signed) {
                response.put("Error", new JSONObject().put("ErrorCode", "S001").put("ErrorMessage", "Podpis sporočila ni pravilen"));
            } else if (document == null || !document.has("TaxNumber")) {
                response.put("Error", new JSONObject().put("ErrorCode", "S002").put("ErrorMessage", "Davčna številka manjka"));
            } else if (invoice) {
                response.put("UniqueInvoiceID", UUID.randomUUID().toString());
            }
            JSONObject payload = new JSONObject().put(invoice ? "InvoiceResponse" : "BusinessPremiseResponse", response);
            answer(exchange, 200, new JSONObject().put("token", sign(payload)).toString());
        } catch (Exception e) {
            try {
                answer(exchange, 400, String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    private String sign(JSONObject payload) throws Exception {
        JSONObject header = new JSONObject()
                .put("alg", "RS256")
                .put("subject_name", signCert.getSubjectX500Principal().getName())
                .put("issuer_name", signCert.getIssuerX500Principal().getName())
                .put("serial", signCert.getSerialNumber());
        Base64.Encoder encoder = Base64.getUrlEncoder();
        String input = encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signKey);
        signer.update(input.getBytes(StandardCharsets.UTF_8));
        return input + "." + encoder.encodeToString(signer.sign());
    }

    private static void answer(HttpExchange exchange, int status, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
