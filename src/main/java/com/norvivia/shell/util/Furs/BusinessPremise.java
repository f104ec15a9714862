/*
 * Registers or updates a business premise with the FURS service over mutually authenticated TLS,
 * then reports the outcome to the JavaScript bridge. executeAsync runs doInBackground on a
 * background thread, then passes the static result fields to
 * WebView_JavascriptNativeBridge.FURS_BusinessPremise_Result. doInBackground loads certificates
 * through Common using the static certQuery strings and signs the request JSON as a three-part
 * token with the client's private key. It then posts the token to bpURL, checks that the reply
 * token was signed by FURS, and reads the reply's payload for an error. Every field except
 * appContext and exception is static, so all instances share inputs and results, and two runs at
 * once overwrite each other.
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
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessPremise {

    /**
     * companyUID, monitorUID, sendType, messageID and premiseUID are only read here. They are
     * passed back unchanged to the bridge callback so the caller can match the result to its
     * request.
     */
    public static Integer  companyUID;
    public static Long     monitorUID;

    /**
     * Outcome of the last run: a Common.BP_* code, a message and, when FURS answered, its whole
     * reply token.
     */
    public static Integer  returnID;
    public static String   returnMessage = "";
    public static String   returnMessageAnswer = "";

    public static Integer  sendType;

    public static String messageID;
    public static String premiseUID;
    /**
     * Endpoint the signed request is posted to; it is only read here.
     */
    public static String bpURL;

    private Context appContext;
    /**
     * Passed as-is to Common.Read_CertificateList, which loads the certificate list at the start
     * of each run.
     */
    public static String certQuery = "", certQuery_Params = "", certQuery_Data = "";

    public BusinessPremise(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Only params[0] is used, as the JSON request body. doInBackground catches Exception itself,
     * so the future normally completes with its string and the callback runs. Both stages run on
     * the default async executor, not the UI thread.
     */
    public CompletableFuture<String> executeAsync(String... params) {
        return CompletableFuture.supplyAsync(() -> doInBackground(params))
                .thenApplyAsync((result) -> {
                    WebView_JavascriptNativeBridge.FURS_BusinessPremise_Result(
                            this.companyUID,
                            this.monitorUID,
                            this.messageID,
                            this.premiseUID,
                            this.sendType,
                            this.returnID,
                            this.returnMessage,
                            this.returnMessageAnswer);
                    return result;
                });
    }

    private Exception exception;

    protected String doInBackground(String... jsonBP) {
        try {
            // Cleared first so a token from a previous run is not reported with this run's result.
            // returnID and returnMessage are set on every path below.
            this.returnMessageAnswer = "";
            Common.Read_CertificateList(this.certQuery, this.certQuery_Params, this.certQuery_Data);

            FURSCert certClient = Common.getCertificate_ByType(Common.Cert_ClientPrivate);
            // Each missing certificate overwrites the same two fields, so only the last missing
            // one, in the order Client, TLS, Sign, Sigovca, is reported. For example, with Client
            // and Sign missing, the message names Sign. The method then returns "" without
            // contacting the server.
            if(certClient == null) {
                this.returnID = Common.BP_005;
                this.returnMessage = "Certifikata (tip Client) nisem našel !!!";
            }

            FURSCert certFurs = Common.getCertificate_ByType(Common.Cert_FURS_TLS);
            if(certFurs == null) {
                this.returnID = Common.BP_005;
                this.returnMessage = "Certifikata (tip FURS TLS) nisem našel !!!";
            }

            FURSCert certFursSign = Common.getCertificate_ByType(Common.Cert_FURS_Sign);
            if(certFursSign == null) {
                this.returnID = Common.BP_005;
                this.returnMessage = "Certifikata (tip FURS Sign) nisem našel !!!";
            }

            FURSCert certSigovca = Common.getCertificate_ByType(Common.Cert_FURS_SIGOVCA);
            if(certSigovca == null) {
                this.returnID = Common.BP_005;
                this.returnMessage = "Certifikata (tip FURS Sigovca) nisem našel !!!";
            }


            if(certClient != null && certFurs != null && certFursSign != null && certSigovca != null) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // Stored certificate data is URL-safe base64. The TLS and SIGOVCA certificates
                // decoded here become the only trust anchors for the server connection.
                InputStream caInput = new ByteArrayInputStream(Base64.decode(certFurs.getData(), Base64.NO_WRAP | Base64.URL_SAFE));
                Certificate ca1, ca2;
                try {
                    ca1 = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }

                caInput = new ByteArrayInputStream(Base64.decode(certSigovca.getData(), Base64.NO_WRAP | Base64.URL_SAFE));
                try {
                    ca2 = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }

                KeyStore ksTrust = KeyStore.getInstance(KeyStore.getDefaultType());
                // A KeyStore must be loaded before entries are set, and loading from null creates
                // an empty store.
                ksTrust.load(null, null);
                ksTrust.setCertificateEntry("ca1", ca1);
                ksTrust.setCertificateEntry("ca2", ca2);

                KeyStore keyStore = null;
                PrivateKey myPrivateKey = null;
                X509Certificate x509 = null;

                InputStream ins = new ByteArrayInputStream(Base64.decode(certClient.getData(), Base64.NO_WRAP | Base64.URL_SAFE));
                String CertPassword = certClient.getPassword();
                // The client certificate is a PKCS#12 bundle opened with its stored password. A
                // wrong password throws, and the run ends as BP_001.
                keyStore = KeyStore.getInstance("pkcs12");
                keyStore.load(ins, CertPassword.toCharArray());
                Enumeration<String> aliases = keyStore.aliases();
                String alias = "";
                // Keeps the first alias whose entry yields a private key. getKey returns null for
                // an entry holding only a certificate, so the loop moves on to the next alias.
                while(aliases.hasMoreElements()) {
                    String currAlias = aliases.nextElement();
                    if(myPrivateKey == null)
                    {
                        myPrivateKey = (PrivateKey)keyStore.getKey(currAlias, CertPassword.toCharArray());
                        alias = currAlias;
                    }
                }

                x509 = (X509Certificate) keyStore.getCertificate(alias);
                ins.close();

                // The client certificate's subject, issuer and serial go into the token header,
                // identifying which certificate signed the token.
                Principal principal = x509.getSubjectDN();
                String subject_name = (principal != null) ? principal.toString() : "";
                    principal = x509.getIssuerDN();
                String issuer_name = (principal != null) ? principal.toString() : "";
                BigInteger serial = x509.getSerialNumber();

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ksTrust);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The same password unlocks the key entries, so it is reused for the client side
                // of TLS.
                kmf.init(keyStore, CertPassword.toCharArray());

                SSLContext sslContext;
                // API level Q and later get a TLS 1.3 context; earlier levels get TLS 1.2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sslContext = SSLContext.getInstance("TLSv1.3");
                } else {
                    sslContext = SSLContext.getInstance("TLSv1.2");
                }
                TrustManager[] trustManagers = tmf.getTrustManagers();
                KeyManager[] keyManagers = kmf.getKeyManagers();
                sslContext.init(keyManagers, trustManagers, null);

                URL url = new URL(this.bpURL);
                HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
                con.setSSLSocketFactory(sslContext.getSocketFactory());

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                con.setRequestProperty("Accept", "application/json");
                con.setDoInput(true);
                con.setDoOutput(true);
                // Four-second limits apply to connecting and to each read. A timeout throws and is
                // reported as BP_001.
                con.setConnectTimeout(4000);
                con.setReadTimeout(4000);
                con.addRequestProperty("Cache-Control", "no-cache");
                con.connect();


                JSONObject jSend = new JSONObject();
                JSONObject jHead = new JSONObject();
                try {
                    jHead.put("alg", "RS256");
                    jHead.put("subject_name", subject_name);
                    jHead.put("issuer_name", issuer_name);
                    jHead.put("serial", serial);
                } catch(JSONException e){
                    // A header build failure is reported as BP_004, distinct from the BP_001 used
                    // for other failures.
                    returnID = Common.BP_004;
                    returnMessage = e.getMessage();
                    return "";
                }

                // Header and body are URL-safe base64 joined by a dot. The signature covers
                // exactly that joined text, and the token sent is head.body.signature.
                String base64JwtHead = Base64.encodeToString(jHead.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                // Parsing params[0] into a JSONObject rejects invalid JSON with an exception,
                // reported as BP_001, before anything is written to the connection.
                String base64JwtBody = Base64.encodeToString(new JSONObject(jsonBP[0]).toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

                String base64JwtInput = base64JwtHead + "." + base64JwtBody;

                // SHA256withRSA matches the RS256 named in the header and needs an RSA private
                // key.
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(myPrivateKey);
                signature.update(base64JwtInput.getBytes());
                String base64JwtSignature = Base64.encodeToString(signature.sign(), Base64.NO_WRAP | Base64.URL_SAFE);

                String base64Jwt = base64JwtHead + "." + base64JwtBody + "." + base64JwtSignature;
                jSend.put("token",  base64Jwt);

                // The request body is a JSON object whose single "token" field holds the signed
                // token, written as UTF-8.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
                writer.write(jSend.toString());
                writer.flush();
                writer.close();

                // getInputStream throws for an HTTP error status, so such replies end as BP_001.
                // Lines are joined without separators, which still yields valid JSON.
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                String Response = sb.toString();
                con.disconnect();

                JSONObject joResponse = new JSONObject(Response);

                // The whole reply token, its header and its signature, is checked against the FURS
                // signing certificate; part 1 is the payload. A reply with no "token" field throws
                // here.
                boolean isFursSender = Common.CheckIfSenderIsFurs(certFursSign, joResponse.get("token").toString());
                if(isFursSender) {
                    // The payload is the second dot-separated part of the reply token, decoded
                    // with the same URL-safe base64 flags.
                    byte[] decodeValue = Base64.decode(joResponse.get("token").toString().split("\\.")[1], Base64.NO_WRAP | Base64.URL_SAFE);
                    String strFursResponse = new String(decodeValue, "UTF-8");
                    JSONObject jFursResponse = new JSONObject(strFursResponse);

                    // A missing BusinessPremiseResponse object throws and ends as BP_001. With an
                    // Error object, the message becomes "(ErrorCode) ErrorMessage", so code X with
                    // message Y gives "(X) Y", and the result is BP_003.
                    if(jFursResponse.getJSONObject("BusinessPremiseResponse").has("Error")){
                        Response = "(" + jFursResponse.getJSONObject("BusinessPremiseResponse").getJSONObject("Error").getString("ErrorCode") + ") " +
                                jFursResponse.getJSONObject("BusinessPremiseResponse").getJSONObject("Error").getString("ErrorMessage");
                        this.returnID = Common.BP_003;
                        this.returnMessage = Response;
                        this.returnMessageAnswer = joResponse.get("token").toString();
                    } else {
                        Response = "Podjetje vneseno/popravljeno";
                        this.returnID = Common.BP_OK;
                        this.returnMessage = Response;
                        this.returnMessageAnswer = joResponse.get("token").toString();
                    }
                } else {
                    // An unverified token is not stored, so returnMessageAnswer stays empty.
                    Response = "Pošiljatelj ni FURS!";
                    this.returnID = Common.BP_002;
                    this.returnMessage = Response;
                }

                return Response;
            } else {
                return "";
            }
        } catch (Exception e) {
            // Any exception from loading certificates, TLS, I/O or parsing ends here with its
            // message. getMessage can be null for some exceptions.
            this.returnID = Common.BP_001;
            this.returnMessage = e.getMessage();
            return "";
        }
    }
}
