/*
 * Sends one invoice payload as a signed token over mutual TLS, as a subclass of the project's
 * AsyncTask. doInBackground does the work, and onPostExecute reports the outcome to the web page
 * through one of two native bridge calls, chosen by withGUID. The work loads the certificates,
 * builds an SSL context trusting only two of them, posts the token, checks who sent the reply and
 * maps the decoded reply to a status code. Inputs and results are all static fields, so every
 * instance and run shares them; callers set them before starting a task.
 */
package com.norvivia.shell.util.Furs;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.norvivia.shell.util.AsyncTask;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Invoice_old  extends AsyncTask<String, Void, String> {
    //region Parameters
    private Exception exception;
    private Context appContext;

    //endregion

    public static String certQuery = "";
    /**
     * certQuery, certQuery_Params and certQuery_Data are passed unchanged to
     * Common.Read_CertificateList, the first call in each run.
     */
    public static String certQuery_Params = "";
    public static String certQuery_Data = "";
    /**
     * Target of the POST; when it is null or malformed, new URL throws and the run reports
     * INV_001.
     */
    public static String invURL;

    /**
     * Only echoed back: these GUIDs reach FURS_Invoice_ResultGUID when withGUID is true.
     */
    public static String organizationGUID;
    public static String monitorGUID;
    public static String documentGUID;

    /**
     * Numeric IDs sent to FURS_Invoice_Result when withGUID is false.
     */
    public static Integer companyUID;
    public static Long monitorUID;
    public static Long documentUID;

    /**
     * Both of these go unchanged to either bridge call.
     */
    public static String messageID;
    public static String documentZOI;
    /**
     * Unboxed in onPostExecute, so a null here throws there and no bridge call is made.
     */
    public static Boolean withGUID;

    /**
     * Status of the latest run: doInBackground writes it and onPostExecute reads it. returnID is
     * one of the Common.INV_* codes and returnMessage its text.
     */
    public static Integer returnID ;
    public static String returnMessage = "";
    /**
     * The reply token, filled only after a successful sender check and reset at the start of every
     * run.
     */
    public static String returnMessageAnswer = "";

    public Invoice_old(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Result: the unique invoice ID, "(code) message" for a service error, the decoded reply if
     * neither key is present, a fixed text if the sender check fails, or an empty string for a
     * missing certificate or an exception. Each of these paths also sets returnID and
     * returnMessage. Only params[0] is read.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            String retVal ="";
            returnMessageAnswer = "";

            // Preberem chertifikate
            Common.Read_CertificateList(certQuery, certQuery_Params,certQuery_Data);

            // Preberem certifikat tipa "Client Private"
            FURSCert cert_Client = Common.getCertificate_ByType(Common.Cert_ClientPrivate);
            // All four lookups run, and each missing one overwrites the message, so with several
            // missing the text names the last in the order Client, TLS, Sign, SIGOVCA. No
            // connection is made, and the empty retVal is returned.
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
                // Stored certificate data is URL-safe Base64 with no line breaks; the finally
                // block closes each stream even when generateCertificate throws.
                InputStream certificate_TLS_FURS_stream = new ByteArrayInputStream(Base64.decode(cert_TLS.getData(), Base64.NO_WRAP | Base64.URL_SAFE));
                try {certific_TLS_FURS = cf.generateCertificate(certificate_TLS_FURS_stream);}
                finally {certificate_TLS_FURS_stream.close();}

                Certificate certific_TLS_FURS_SIGOVCA;
                InputStream certificate_TLS_SIGOVCA_stream = new ByteArrayInputStream(Base64.decode(cert_SIGOVCA.getData(), Base64.NO_WRAP | Base64.URL_SAFE));
                try { certific_TLS_FURS_SIGOVCA = cf.generateCertificate(certificate_TLS_SIGOVCA_stream);}
                finally {certificate_TLS_SIGOVCA_stream.close();}

                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // An empty store needs load(null, null) before entries can be added; without it
                // setCertificateEntry throws.
                trustStore.load(null, null);
                // Only these two certificates form the trust store, so the server must present a
                // chain ending at one of them; system CAs are not consulted.
                trustStore.setCertificateEntry("ca1", certific_TLS_FURS);
                trustStore.setCertificateEntry("ca2", certific_TLS_FURS_SIGOVCA);

                InputStream certificate_ClientPrivate_stream = new ByteArrayInputStream(Base64.decode(cert_Client.getData(), Base64.NO_WRAP | Base64.URL_SAFE));
                String certificate_ClientPrivate_Password = cert_Client.getPassword();
                KeyStore keyStore_ClientPrivate = KeyStore.getInstance("pkcs12");
                // The PKCS#12 bundle and its private key share one password, which also
                // initialises the key manager further down.
                keyStore_ClientPrivate.load(certificate_ClientPrivate_stream, certificate_ClientPrivate_Password.toCharArray());

                Enumeration<String> enumeration = keyStore_ClientPrivate.aliases();
                PrivateKey pkey = null;
                String keyAlias ="";
                // Keeps the key from the first alias that returns one; keyAlias follows each alias
                // tried until then. An empty bundle leaves keyAlias as "", getCertificate returns
                // null, and getSubjectDN below throws, giving INV_001.
                while (enumeration.hasMoreElements()) { String alias = enumeration.nextElement(); if (pkey == null) { pkey = (PrivateKey) keyStore_ClientPrivate.getKey(alias, certificate_ClientPrivate_Password.toCharArray()); keyAlias = alias;}}

                X509Certificate certificate_ClientPrivate = (X509Certificate)keyStore_ClientPrivate.getCertificate(keyAlias);
                certificate_ClientPrivate_stream.close();

                // These names and the serial go into the token header; a null name is written as
                // an empty string.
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
                // Presenting the client certificate through this key manager is what makes the
                // handshake mutual.
                kmf.init(keyStore_ClientPrivate, certificate_ClientPrivate_Password.toCharArray());

                SSLContext context ;
                // API level Q (Android 10) and above ask for TLSv1.3; below that, TLSv1.2.
                if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { context = SSLContext.getInstance("TLSv1.3");  } else { context = SSLContext.getInstance("TLSv1.2");  }
                context.init(kmf.getKeyManagers(),tmfEncap.getTrustManagers(),null);

                URL obj = new URL(Invoice_old.invURL);
                HttpsURLConnection conn = (HttpsURLConnection)obj.openConnection();
                conn.setSSLSocketFactory(context.getSocketFactory());

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");

                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Values are in milliseconds: more than 4 seconds to connect or to read throws,
                // giving INV_001.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);

                conn.addRequestProperty("Cache-Control", "no-cache");
                // The connection is made before the token exists, so a faulty params[0] fails
                // after connecting.
                conn.connect();

                JSONObject jsonpost = new JSONObject();

                JSONObject jsonHeader = new JSONObject();
                try {
                    // RS256 in alg matches the SHA256withRSA signature computed below.
                    jsonHeader.put("alg", "RS256");
                    jsonHeader.put("subject_name", subject_name);
                    jsonHeader.put("issuer_name", issuer_name);
                    jsonHeader.put("serial" ,serial);

                } catch (JSONException e) { returnID = Common.INV_004; returnMessage =e.getMessage(); return "";}

                // Same compact JWS shape as a JSON Web Token: URL-safe Base64 header, payload and
                // signature, separated by dots.
                String part1 =  Base64.encodeToString(jsonHeader.toString().getBytes("UTF-8"), Base64.NO_WRAP |Base64.URL_SAFE);

                // params[0] must be JSON object text; it is parsed and serialised again, so
                // spacing may change. Bad JSON or a missing element throws into INV_001.
                JSONObject jsonVar = new JSONObject(params[0]);
                String part2 = Base64.encodeToString( jsonVar.toString().getBytes(), Base64.NO_WRAP |Base64.URL_SAFE );

                String token = part1 + "." + part2;

                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(pkey);
                // Signs the ASCII bytes of "header.payload"; the signed text must match the first
                // two parts of the token sent.
                signature.update(token.getBytes());
                String part3 = Base64.encodeToString(signature.sign(), Base64.NO_WRAP |Base64.URL_SAFE);

                token = token + "." + part3;

                jsonpost.put("token", token);

                // The request body is a JSON object with a single "token" field, sent as UTF-8;
                // closing the writer completes it.
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                bufferedWriter.write(jsonpost.toString());
                bufferedWriter.flush();
                bufferedWriter.close();

                //read what the POST request returns
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                // A non-success HTTP status or a timeout makes getInputStream above throw, which
                // ends in INV_001.
                String inputLine;
                StringBuilder sb = new StringBuilder();
                // Reply lines are concatenated without line breaks, then parsed as a single JSON
                // object.
                while ((inputLine = in.readLine()) != null) { sb.append(inputLine); }
                in.close();
                conn.disconnect();
                String sourceTXT = sb.toString();
                JSONObject result = new JSONObject(sourceTXT);

                //Preveri če je odgovor od "FURS"
                boolean isCheck = Common.CheckIfSenderIsFurs(cert_Sign, result.get("token").toString());
                // The whole reply token is given to the sender check, which checks its header and
                // signature against the sign certificate.
                if (isCheck) {
                    //Uredim zahtevek
                    byte[] string2byte = Base64.decode(result.get("token").toString().split("\\.")[1], Base64.NO_WRAP | Base64.URL_SAFE);
                    sourceTXT = new String(string2byte, "UTF-8");
                    JSONObject response = new JSONObject(sourceTXT);

                    //Ugotovim če je odgovor "OK" ali je napaka
                    if (response.getJSONObject("InvoiceResponse").has("Error")) {
                        // For example, ErrorCode "X" with ErrorMessage "Y" yields "(X) Y" under
                        // INV_003.
                        String errorMsg = "("
                                + response.getJSONObject("InvoiceResponse").getJSONObject("Error").getString("ErrorCode")
                                + ") "
                                + response.getJSONObject("InvoiceResponse").getJSONObject("Error").getString("ErrorMessage");

                        retVal = errorMsg;
                        returnID = Common.INV_003;
                        returnMessage = errorMsg;
                        // Each verified branch stores the raw reply token for the bridge.
                        returnMessageAnswer = result.get("token").toString();
                    } else if (response.getJSONObject("InvoiceResponse").has("UniqueInvoiceID")) {
                        String uniqueInvoiceID = response.getJSONObject("InvoiceResponse").getString("UniqueInvoiceID");
                        retVal = uniqueInvoiceID;
                        returnID = Common.INV_OK;
                        returnMessage = uniqueInvoiceID;
                        returnMessageAnswer = result.get("token").toString();
                    } else {
                        // With no Error and no UniqueInvoiceID, the decoded payload itself becomes
                        // the result, with INV_006.
                        retVal = sourceTXT;
                        returnID = Common.INV_006;
                        returnMessage = retVal;
                        returnMessageAnswer = result.get("token").toString();
                    }
                } else {
                    // The reply is not passed on here; returnMessageAnswer keeps the empty value
                    // set at the start.
                    retVal = "Pošiljatelj ni FURS!";
                    returnID = Common.INV_002;
                    returnMessage = retVal;
                }
            }
            return retVal;
        } catch (Exception e) {
            // Every exception in the run ends here; the message may be null, and is passed on as
            // it is.
            returnID = Common.INV_001;
            returnMessage = e.getMessage();
            return "";
        }
    }

    /**
     * Receives doInBackground's return value but does not use it; the bridge call reads the static
     * result fields instead.
     */
    @Override
    protected void onPostExecute(String result) {
        // Call javascript function
        if (withGUID)
        {
            // GUID form: the organization, monitor and document GUIDs, then the message ID, the
            // ZOI and the three result fields.
            WebView_JavascriptNativeBridge.FURS_Invoice_ResultGUID(
                    organizationGUID,monitorGUID, messageID, documentGUID, documentZOI,
                    returnID, returnMessage, returnMessageAnswer);
        } else
        {
            // Numeric form: the company, monitor and document UIDs in place of the GUIDs.
            WebView_JavascriptNativeBridge.FURS_Invoice_Result(
                    companyUID,monitorUID, messageID, documentUID, documentZOI,
                    returnID, returnMessage, returnMessageAnswer);

        }
    }
}
