/*
 * Sends one business-premise JSON document to the URL in bpURL as a signed token over mutual TLS,
 * and records the outcome in static fields. The caller sets the static request fields before
 * running the task: bpURL, the three certQuery values and the identifiers passed back.
 * doInBackground loads certificates through Common, builds the TLS context and the token, posts
 * the token and checks the reply. onPostExecute then hands the identifiers and the returnID,
 * returnMessage and returnMessageAnswer outcome to WebView_JavascriptNativeBridge. All of this
 * state is static, so every instance reads and overwrites the same values, and runs that overlap
 * share them.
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

public class BusinessPremise_old extends AsyncTask<String , Void, String> {

    private Context appContext;
    /**
     * Target endpoint, which must be set before execution because doInBackground builds the URL
     * from it; a null or malformed value ends in BP_001 through the outer catch.
     */
    public static String bpURL;
    /**
     * Outcome code from Common's BP_ constants, as assigned here: BP_OK on success, BP_001 on any
     * exception, BP_002 when the reply fails the sender check, BP_003 when the reply carries an
     * Error, BP_004 when the header cannot be built, BP_005 when a certificate type is absent.
     */
    public static Integer returnID;
    public static String returnMessage = "";
    /**
     * Raw reply token, set only when the reply passes the sender check; it is cleared at the start
     * of each run so a failed run doesn't report an earlier answer.
     */
    public static String returnMessageAnswer = "";
    public static Integer companyUID;
    public static Long monitorUID;
    public static String messageID;
    public static String premiseUID;
    public static Integer sendType;
    /**
     * Passed unchanged to Common.Read_CertificateList: a non-empty certQuery_Data supplies the
     * certificate rows directly, otherwise certQuery runs with certQuery_Params as its JSON array
     * of arguments.
     */
    public static String certQuery = "";
    public static String certQuery_Params = "";
    public static String certQuery_Data = "";
    private Exception exception;

    public BusinessPremise_old(Context context) {
        this.appContext=context;
    }

    /**
     * Only jsonBP[0] is used, as the JSON text of the request body. Returns the outcome message
     * after a completed exchange and "" in every other case, so callers read the static fields
     * rather than this result.
     */
    @Override
    protected String doInBackground(String... jsonBP) {
        try {
            returnMessageAnswer = "";
            String clientCertPass;

            HttpsURLConnection conn;
            SSLContext ctx;
            KeyStore trustStore;
            KeyStore keyStore;
            KeyManagerFactory kmf;
            TrustManagerFactory tmf;
            BufferedReader reader;
            BufferedWriter writer;
            JSONObject certSigned_obj = new JSONObject();
            BigInteger certificateSerial;

            StringBuilder sb;
            String responseString;


            // Rebuilds the shared Common.certificateList; the four lookups below read that list,
            // so this call must come first.
            Common.Read_CertificateList(certQuery, certQuery_Params, certQuery_Data);

            //Preberi ce je ClientCert certifikat
            FURSCert fc_ClientPrivate = Common.getCertificate_ByType(Common.Cert_ClientPrivate);
            // Each missing type sets BP_005 without stopping, so when several are absent the
            // message from the last failing check is kept and the method falls through to return
            // "".
            if (fc_ClientPrivate == null) {
                returnID = Common.BP_005;
                returnMessage = "Certifikata (tip Client) nisem našel !!!";
            }
            FURSCert fc_FURS_TLS = Common.getCertificate_ByType(Common.Cert_FURS_TLS);
            if (fc_FURS_TLS == null) {
                returnID = Common.BP_005;
                returnMessage = "Certifikata (tip FURS TLS) nisem našel !!!";
            }
            FURSCert fc_FURS_Sign = Common.getCertificate_ByType(Common.Cert_FURS_Sign);
            if (fc_FURS_Sign == null) {
                returnID = Common.BP_005;
                returnMessage = "Certifikata (tip FURS Sign) nisem našel !!!";
            }
            FURSCert fc_FURS_SIGOVCA = Common.getCertificate_ByType(Common.Cert_FURS_SIGOVCA);
            if (fc_FURS_SIGOVCA == null) {
                returnID = Common.BP_005;
                returnMessage = "Certifikata (tip FURS Sigovca) nisem našel !!!";
            }
            if ((fc_ClientPrivate != null) && (fc_FURS_TLS != null) && (fc_FURS_Sign != null) && (fc_FURS_SIGOVCA != null )) {


                // One X.509 factory parses both CA certificates; stored certificate data is
                // URL-safe Base64 without line breaks, hence these decode flags.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                //PAZI DA JE FURS_TLS UPORABLJEN
                InputStream cert_tls_raw = new ByteArrayInputStream(Base64.decode(fc_FURS_TLS.getData(), Base64.URL_SAFE | Base64.NO_WRAP));
                Certificate ca_cert_tls;
                try {
                    ca_cert_tls = certificateFactory.generateCertificate(cert_tls_raw);
                } finally {
                    cert_tls_raw.close();
                }

                //PAZI DA JE FURS SIGOVCA UPORABLJEN
                InputStream cert_sigovca_raw = new ByteArrayInputStream(Base64.decode(fc_FURS_SIGOVCA.getData(), Base64.URL_SAFE | Base64.NO_WRAP));
                Certificate ca_cert_sigovca;
                try {
                    ca_cert_sigovca = certificateFactory.generateCertificate(cert_sigovca_raw);
                } finally {
                    cert_sigovca_raw.close();
                }




                // The trust store holds only the two parsed CA certificates, as ca1 and ca2, so
                // the server's TLS chain must lead to one of them or the handshake throws into
                // BP_001.
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                trustStore.setCertificateEntry("ca1", ca_cert_tls);
                trustStore.setCertificateEntry("ca2", ca_cert_sigovca);

                X509Certificate x509WithPrivateKey = null;
                PrivateKey pvt = null;
                InputStream cert_file_raw = new ByteArrayInputStream(Base64.decode(fc_ClientPrivate.getData(), Base64.URL_SAFE | Base64.NO_WRAP));
                // The same password opens the PKCS#12 container, its private key entries and the
                // key manager below.
                clientCertPass = fc_ClientPrivate.getPassword();
                KeyStore caKeyStore = KeyStore.getInstance("pkcs12");
                caKeyStore.load(cert_file_raw, clientCertPass.toCharArray());

                // The first alias that holds a private key identifies the client certificate
                String alias = "";
                Enumeration<String> e = caKeyStore.aliases();
                while (e.hasMoreElements()) {
                    String al = e.nextElement();
                    if (pvt == null) {
                        pvt = (PrivateKey) caKeyStore.getKey(al, clientCertPass.toCharArray());
                        alias = al;
                    }
                }
                // If no alias yielded a key, alias holds the last alias seen, or "" for an empty
                // store, and the steps below then throw into BP_001.
                x509WithPrivateKey = (X509Certificate) caKeyStore.getCertificate(alias);
                Principal issuerX500Principal=null;
                Principal subjectX500PrincipalDN = null;
                String subject_name="";
                String issuer_name="";
                cert_file_raw.close();
                // Subject, issuer and serial of the client certificate go into the token header so
                // the receiver can tell which certificate signed it.
                subjectX500PrincipalDN = x509WithPrivateKey.getSubjectDN();
                if (subjectX500PrincipalDN != null) {
                    subject_name = subjectX500PrincipalDN.toString();
                }
                issuerX500Principal = x509WithPrivateKey.getIssuerDN();
                if (issuerX500Principal != null) {
                    issuer_name = issuerX500Principal.toString();
                }
                certificateSerial = x509WithPrivateKey.getSerialNumber();

                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);

                // The key manager presents the client certificate from the PKCS#12 store during
                // the handshake, which makes the TLS mutual.
                kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(caKeyStore, clientCertPass.toCharArray());

                // TLS 1.3 is requested from API 29 (VERSION_CODES.Q) onward; older devices get a
                // TLS 1.2 context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ctx = SSLContext.getInstance("TLSv1.3");
                }
                else {
                    ctx = SSLContext.getInstance("TLSv1.2");
                }
                ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                URL url = new URL(bpURL);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(ctx.getSocketFactory());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Connect and read limits are 4000 ms each; a timeout throws and is reported as
                // BP_001.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.addRequestProperty ("Cache-Control", "no-cache");

                conn.connect();

                JSONObject jsonHeader = new JSONObject();
                try {
                    // alg RS256 names SHA-256 with RSA, the algorithm the signature below uses.
                    jsonHeader.put("alg", "RS256");
                    jsonHeader.put("subject_name", subject_name);
                    jsonHeader.put("issuer_name", issuer_name);
                    jsonHeader.put("serial", certificateSerial);
                }
                catch (JSONException e3) {
                    returnID = Common.BP_004;
                    returnMessage = e3.getMessage();
                    return "";
                }

                //Creates signature
                String headerPart = Base64.encodeToString(jsonHeader.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);

                // The caller's JSON is parsed and re-serialized through JSONObject, so invalid
                // JSON throws into BP_001 and the signed bytes are the compact form rather than
                // the caller's exact text.
                String dataPart = jsonBP[0];
                dataPart = Base64.encodeToString(new JSONObject(dataPart).toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

                String signature = "";
                        // The signature covers both URL-safe Base64 segments joined by a dot, the
                        // same input Common.CheckIfSenderIsFurs verifies on the reply.
                        String signingInput = headerPart + "." + dataPart;
                Signature signingAlgorithm = Signature.getInstance("SHA256withRSA");
                signingAlgorithm.initSign(pvt);
                signingAlgorithm.update(signingInput.getBytes());
                signature = Base64.encodeToString(signingAlgorithm.sign(), Base64.URL_SAFE | Base64.NO_WRAP);

                // The request body is a JSON object whose single token field holds three URL-safe
                // Base64 segments: header, payload and signature, joined by dots.
                certSigned_obj.put("token", headerPart + "." + dataPart + "."  + signature);

                writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                writer.write(certSigned_obj.toString());
                writer.flush();
                writer.close();

                // getInputStream throws for an HTTP error status, so such replies end in the outer
                // catch as BP_001 instead of being parsed.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line);
                }
                reader.close();
                responseString = sb.toString();
                conn.disconnect();
                JSONObject retval = new JSONObject(responseString);
                String ret = "";

                // A reply without a token field throws JSONException into BP_001; otherwise the
                // token must pass the certificate and signature check before its payload is read.
                if (!Common.CheckIfSenderIsFurs(fc_FURS_Sign, retval.get("token").toString())) {
                    ret = "Pošiljatelj ni FURS!";
                    returnID = Common.BP_002;
                    returnMessage = "Pošiljatelj ni FURS!";
                } else {
                    // The middle segment is the reply payload, decoded from URL-safe Base64 and
                    // parsed as JSON.
                    byte[] data = Base64.decode(retval.get("token").toString().split("\\.")[1], Base64.NO_WRAP | Base64.URL_SAFE);
                    String text = new String(data, "UTF-8");
                    JSONObject response = new JSONObject(text);
                    if (response.getJSONObject("BusinessPremiseResponse").has("Error")) {
                        // Joins code and message; for example, ErrorCode E1 with ErrorMessage X
                        // gives "(E1) X".
                        String errorMsg = "(" + response.getJSONObject("BusinessPremiseResponse").getJSONObject("Error").getString("ErrorCode") +
                                ") " + response.getJSONObject("BusinessPremiseResponse").getJSONObject("Error").getString("ErrorMessage");
                        ret = errorMsg;
                        returnID = Common.BP_003;
                        returnMessage = errorMsg;
                        // The raw reply token is kept for both error and success replies, so the
                        // caller receives it in either case.
                        returnMessageAnswer = retval.get("token").toString();
                    } else {
                        ret = "Podjetje vneseno/popravljeno";
                        returnID = Common.BP_OK;
                        returnMessage = "Podjetje vneseno/popravljeno";
                        returnMessageAnswer = retval.get("token").toString();
                    }
                }
                return ret;
            }
            return "";
        }
        catch (Exception ax){
            returnID = Common.BP_001;
            returnMessage = ax.getMessage();
            return "";
        }
    }

    /**
     * Ignores result and forwards the request identifiers plus the static outcome fields, holding
     * whatever the latest run wrote.
     */
    @Override
    protected void onPostExecute(String  result) {
        WebView_JavascriptNativeBridge.FURS_BusinessPremise_Result(companyUID, monitorUID, messageID, premiseUID, sendType, returnID, returnMessage, returnMessageAnswer);
    }
}
