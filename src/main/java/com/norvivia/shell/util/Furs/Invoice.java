/*
 * Sends one invoice payload as a signed token over mutual TLS and reports the outcome to the web
 * page through the native bridge. Callers first set the public static fields: the certificate
 * query, the URL and the identifiers that are echoed back. They then call executeAsync, which runs
 * doInBackground on a pool thread and afterwards passes returnID, returnMessage and
 * returnMessageAnswer to one of two bridge calls, chosen by withGUID. doInBackground loads the
 * certificates, builds the TLS context, posts the token, checks who sent the reply and maps the
 * decoded reply to a status code. Every input and result is a static field, so all instances and
 * all runs share them.
 */
package com.norvivia.shell.util.Furs;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.norvivia.shell.util.WebView_JavascriptNativeBridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Invoice  {
    //region Parameters
    private Exception exception;
    private Context appContext;

    //endregion

    public static String certQuery = "";
    /**
     * certQuery, certQuery_Params and certQuery_Data are handed unchanged to
     * Common.Read_CertificateList at the start of each run, before any certificate lookup by type.
     */
    public static String certQuery_Params = "";
    public static String certQuery_Data = "";
    /**
     * Endpoint for the POST; a null or malformed value makes new URL throw, and the run ends with
     * INV_001.
     */
    public static String invURL;

    /**
     * Used only to echo back: these three GUIDs go to FURS_Invoice_ResultGUID when withGUID is
     * true.
     */
    public static String organizationGUID;
    public static String monitorGUID;
    public static String documentGUID;

    /**
     * Numeric counterparts of the GUIDs, passed to FURS_Invoice_Result when withGUID is false.
     */
    public static Integer companyUID;
    public static Long monitorUID;
    public static Long documentUID;

    /**
     * messageID and documentZOI are passed unchanged to whichever bridge call is made.
     */
    public static String messageID;
    public static String documentZOI;
    /**
     * Unboxed in the second stage of executeAsync; if it is left null that stage throws, no bridge
     * call runs, and the future completes exceptionally.
     */
    public static Boolean withGUID;

    /**
     * Outcome of the latest run: doInBackground writes it and executeAsync reads it afterwards.
     * returnID holds one of the Common.INV_* codes and returnMessage the matching text.
     */
    public static Integer returnID ;
    public static String returnMessage = "";
    /**
     * Raw reply token, set only when the reply passed the sender check; it is cleared at the start
     * of each run so that a failed run does not pass on an earlier reply.
     */
    public static String returnMessageAnswer = "";

    public Invoice(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns the unique invoice ID on success, "(code) message" on a service error, the decoded
     * reply when neither key is present, a fixed text when the sender check fails, and an empty
     * string for a missing certificate or any exception. Every path also sets returnID and
     * returnMessage. Only params[0] is read, as the JSON payload.
     */
    protected String doInBackground(String... params) {
        try {
            String retVal ="";
            returnMessageAnswer = "";

            // Preberem chertifikate
            Common.Read_CertificateList(certQuery, certQuery_Params,certQuery_Data);

            // Preberem certifikat tipa "Client Private"
            FURSCert cert_Client = Common.getCertificate_ByType(Common.Cert_ClientPrivate);
            // Each missing certificate overwrites the same two fields. If several are missing, the
            // message names the last one in the order Client, TLS, Sign, SIGOVCA. The run then
            // skips the network and returns an empty string.
            if (cert_Client == null) {
                returnID = Common.INV_005;
                returnMessage = "Certifikata (tip Client) nisem našel !!!";
            }

            // Preberem certifikat tipa "TLS"
            FURSCert cert_TLS = Common.getCertificate_ByType(Common.Cert_FURS_TLS);
            if (cert_TLS == null) {
                returnID = Common.INV_005;
                returnMessage = "Certifikata (tip FURS TLS) nisem našel !!!";
            }

            // Preberem certifikat tipa "Sign"
            FURSCert cert_Sign = Common.getCertificate_ByType(Common.Cert_FURS_Sign);
            if (cert_Sign == null) {
                returnID = Common.INV_005;
                returnMessage = "Certifikata (tip FURS Sign) nisem našel !!!";
            }

            // Preberem certifikat tipa "SIGOVCA"
            FURSCert cert_SIGOVCA = Common.getCertificate_ByType(Common.Cert_FURS_SIGOVCA);
            if (cert_SIGOVCA == null) {
                returnID = Common.INV_005;
                returnMessage = "Certifikata (tip FURS Sigovca) nisem našel !!!";
            }

            //Preverim če sem dobil vse certifikate
            if (cert_Client != null && cert_TLS != null && cert_Sign != null && cert_SIGOVCA != null) {
                //Ustvarim certifikate
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                Certificate certific_TLS_FURS;
                // Certificate data is kept as URL-safe Base64 without line breaks and is decoded
                // here into the bytes the X.509 factory parses; the finally block closes each
                // stream even when parsing throws.
                InputStream certificate_TLS_FURS_stream = new ByteArrayInputStream(Base64.decode(cert_TLS.getData(), Base64.NO_WRAP | Base64.URL_SAFE));
                try {certific_TLS_FURS = cf.generateCertificate(certificate_TLS_FURS_stream);}
                finally {certificate_TLS_FURS_stream.close();}

                Certificate certific_TLS_FURS_SIGOVCA;
                InputStream certificate_TLS_SIGOVCA_stream = new ByteArrayInputStream(Base64.decode(cert_SIGOVCA.getData(), Base64.NO_WRAP | Base64.URL_SAFE));
                try { certific_TLS_FURS_SIGOVCA = cf.generateCertificate(certificate_TLS_SIGOVCA_stream);}
                finally {certificate_TLS_SIGOVCA_stream.close();}

                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) sets up an empty store; setCertificateEntry throws on a store
                // that was never loaded.
                trustStore.load(null, null);
                // Only these two certificates are trusted, so the server's chain must lead to one
                // of them; the platform's default CAs play no part.
                trustStore.setCertificateEntry("ca1", certific_TLS_FURS);
                trustStore.setCertificateEntry("ca2", certific_TLS_FURS_SIGOVCA);

                InputStream certificate_ClientPrivate_stream = new ByteArrayInputStream(Base64.decode(cert_Client.getData(), Base64.NO_WRAP | Base64.URL_SAFE));
                String certificate_ClientPrivate_Password = cert_Client.getPassword();
                KeyStore keyStore_ClientPrivate = KeyStore.getInstance("pkcs12");
                // The client bundle is PKCS#12, opened with its own password; the same password
                // also unlocks the private key below and initialises the key manager.
                keyStore_ClientPrivate.load(certificate_ClientPrivate_stream, certificate_ClientPrivate_Password.toCharArray());

                Enumeration<String> enumeration = keyStore_ClientPrivate.aliases();
                PrivateKey pkey = null;
                String keyAlias ="";
                // Takes the first alias whose getKey returns a key; keyAlias tracks each alias
                // tried until then. With no aliases keyAlias stays empty, getCertificate returns
                // null, and the getSubjectDN call below throws, giving INV_001.
                while (enumeration.hasMoreElements()) { String alias = enumeration.nextElement(); if (pkey == null) { pkey = (PrivateKey) keyStore_ClientPrivate.getKey(alias, certificate_ClientPrivate_Password.toCharArray()); keyAlias = alias;}}

                X509Certificate certificate_ClientPrivate = (X509Certificate)keyStore_ClientPrivate.getCertificate(keyAlias);
                certificate_ClientPrivate_stream.close();

                // Subject, issuer and serial of the client certificate are written into the token
                // header below; a null name becomes an empty string.
                Principal subject_name_Principal = certificate_ClientPrivate.getSubjectDN();
                String subject_name ="";
                if (subject_name_Principal != null) subject_name = subject_name_Principal.toString();

                Principal issuer_name_Principal = certificate_ClientPrivate.getIssuerDN();
                String issuer_name ="";
                if (issuer_name_Principal != null) issuer_name = issuer_name_Principal.toString();

                final BigInteger serial = certificate_ClientPrivate.getSerialNumber();

                TrustManagerFactory tmfEncap = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmfEncap.init(trustStore);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The key manager presents the client certificate during the handshake, which
                // together with the trust managers above gives mutual TLS.
                kmf.init(keyStore_ClientPrivate, certificate_ClientPrivate_Password.toCharArray());

                SSLContext context ;
                // Android 10 (API level Q) and later request TLSv1.3; older versions request
                // TLSv1.2.
                if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { context = SSLContext.getInstance("TLSv1.3");  } else { context = SSLContext.getInstance("TLSv1.2");  }
                context.init(kmf.getKeyManagers(),tmfEncap.getTrustManagers(),null);

                URL obj = new URL(Invoice.invURL);
                HttpsURLConnection conn = (HttpsURLConnection)obj.openConnection();
                conn.setSSLSocketFactory(context.getSocketFactory());

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");

                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Both timeouts are in milliseconds; a stall longer than 4 seconds throws and ends
                // in INV_001.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);

                conn.addRequestProperty("Cache-Control", "no-cache");
                // The connection opens before the token is built, so an invalid payload in
                // params[0] fails only after connecting.
                conn.connect();

                JSONObject jsonpost = new JSONObject();

                JSONObject jsonHeader = new JSONObject();
                try {
                    // alg names RS256, which matches the SHA256withRSA signature made below.
                    jsonHeader.put("alg", "RS256");
                    jsonHeader.put("subject_name", subject_name);
                    jsonHeader.put("issuer_name", issuer_name);
                    jsonHeader.put("serial" ,serial);

                } catch (JSONException e) { returnID = Common.INV_004; returnMessage =e.getMessage(); return "";}

                // The token follows the compact JWS layout: the URL-safe Base64 of the header, the
                // payload and the signature, joined by dots.
                String part1 =  Base64.encodeToString(jsonHeader.toString().getBytes("UTF-8"), Base64.NO_WRAP |Base64.URL_SAFE);

                // Parsing params[0] rejects text that isn't a JSON object and serialises it again,
                // so spacing may differ from the caller's text; bad JSON or an empty params array
                // throws into INV_001.
                JSONObject jsonVar = new JSONObject(params[0]);
                String part2 = Base64.encodeToString( jsonVar.toString().getBytes(), Base64.NO_WRAP |Base64.URL_SAFE );

                String token = part1 + "." + part2;

                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(pkey);
                // The signature covers the ASCII text "part1.part2" exactly as sent, so neither
                // part may change after this point.
                signature.update(token.getBytes());
                String part3 = Base64.encodeToString(signature.sign(), Base64.NO_WRAP |Base64.URL_SAFE);

                token = token + "." + part3;

                jsonpost.put("token", token);

                // The body is {"token": "<header>.<payload>.<signature>"}, written as UTF-8;
                // closing the writer ends the request body.
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                bufferedWriter.write(jsonpost.toString());
                bufferedWriter.flush();
                bufferedWriter.close();

                //read what the POST request returns
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                // getInputStream throws on an HTTP error status or a read timeout, which lands in
                // INV_001 with that exception's message.
                String inputLine;
                StringBuilder sb = new StringBuilder();
                // Lines are joined without their line breaks before being parsed as one JSON
                // object; text that isn't a JSON object throws into INV_001.
                while ((inputLine = in.readLine()) != null) { sb.append(inputLine); }
                in.close();
                conn.disconnect();
                String sourceTXT = sb.toString();
                JSONObject result = new JSONObject(sourceTXT);

                //Preveri če je odgovor od "FURS"
                boolean isCheck = Common.CheckIfSenderIsFurs(cert_Sign, result.get("token").toString());
                // The sender check gets the sign certificate and the whole reply token, whose header
                // and signature it checks. A reply without "token" throws into INV_001.
                if (isCheck) {
                    //Uredim zahtevek
                    byte[] string2byte = Base64.decode(result.get("token").toString().split("\\.")[1], Base64.NO_WRAP | Base64.URL_SAFE);
                    sourceTXT = new String(string2byte, "UTF-8");
                    JSONObject response = new JSONObject(sourceTXT);

                    //Ugotovim če je odgovor "OK" ali je napaka
                    if (response.getJSONObject("InvoiceResponse").has("Error")) {
                        // Example: ErrorCode "X" and ErrorMessage "Y" give "(X) Y", which is
                        // returned and stored with INV_003.
                        String errorMsg = "("
                                + response.getJSONObject("InvoiceResponse").getJSONObject("Error").getString("ErrorCode")
                                + ") "
                                + response.getJSONObject("InvoiceResponse").getJSONObject("Error").getString("ErrorMessage");

                        retVal = errorMsg;
                        returnID = Common.INV_003;
                        returnMessage = errorMsg;
                        // In all three verified outcomes the full reply token is kept for the
                        // caller.
                        returnMessageAnswer = result.get("token").toString();
                    } else if (response.getJSONObject("InvoiceResponse").has("UniqueInvoiceID")) {
                        String uniqueInvoiceID = response.getJSONObject("InvoiceResponse").getString("UniqueInvoiceID");
                        retVal = uniqueInvoiceID;
                        returnID = Common.INV_OK;
                        returnMessage = uniqueInvoiceID;
                        returnMessageAnswer = result.get("token").toString();
                    } else {
                        // Neither Error nor UniqueInvoiceID is present: the decoded payload text
                        // itself is returned under INV_006.
                        retVal = sourceTXT;
                        returnID = Common.INV_006;
                        returnMessage = retVal;
                        returnMessageAnswer = result.get("token").toString();
                    }
                } else {
                    // returnMessageAnswer stays empty in this branch, so a reply that fails the
                    // check is not passed on.
                    retVal = "Pošiljatelj ni FURS!";
                    returnID = Common.INV_002;
                    returnMessage = retVal;
                }
            }
            return retVal;
        } catch (Exception e) {
            // Any exception from loading, the handshake, I/O or parsing ends here; e.getMessage()
            // may be null, and the bridge then receives that null.
            returnID = Common.INV_001;
            returnMessage = e.getMessage();
            return "";
        }
    }

    /**
     * No executor is given, so both stages run on the common fork-join pool and the bridge call
     * happens off the main thread. The future yields doInBackground's return value, while the
     * bridge gets the static fields written during the run.
     */
    public CompletableFuture<String> executeAsync(String... strings) {
        return  CompletableFuture
                .supplyAsync(() -> {
                    // Run background process here

                    // Return result
                    return  doInBackground(strings);
                })
                .thenApplyAsync((result) -> {
                    // Call javascript function
                    if (withGUID)
                    {
                        // GUID variant: the organization, monitor and document GUIDs with the
                        // message ID and ZOI, followed by the three result fields.
                        WebView_JavascriptNativeBridge.FURS_Invoice_ResultGUID(
                                organizationGUID,monitorGUID, messageID, documentGUID, documentZOI,
                                returnID, returnMessage, returnMessageAnswer);
                    } else
                    {
                        WebView_JavascriptNativeBridge.FURS_Invoice_Result(
                                companyUID,monitorUID, messageID, documentUID, documentZOI,
                                returnID, returnMessage, returnMessageAnswer);

                    }
                    // The result passes through unchanged once the callback has run.
                    return result;
                });
    }
}
