/*
 * Exercises the bridge's FURS calls against local PKCS#12 test stores and a local FursServer:
 * protective-mark signing, the printed code, invoice and business premise registration, failure
 * codes, and certificate and file lookups. Key material comes from resources under /furs, and one
 * password opens all of them. certificates() turns chosen entries into the JSON row list the
 * bridge takes as its certificate argument. Registration calls answer later by calling a page
 * function, and pushed() reads the arguments of the next such call, so each send in the tests is
 * followed by a pushed() for its result function.
 */
package com.norvivia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import com.norvivia.shell.host.FursServer;
import com.norvivia.shell.util.Furs.Invoice_old;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class FursTest extends ShellTestBase {
    /**
     * One password opens every key store and key entry here, and the same text goes into the
     * password column of each certificate row.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String INVOICE = "{\"InvoiceRequest\":{\"Header\":{\"MessageID\":\"m-1\",\"DateTime\":\"2026-12-17T10:00:00\"},"
            + "\"Invoice\":{\"TaxNumber\":12345678,\"InvoiceAmount\":12.2}}}";
    private static final String PREMISE = "{\"BusinessPremiseRequest\":{\"Header\":{\"MessageID\":\"m-2\"},"
            + "\"BusinessPremise\":{\"TaxNumber\":12345678,\"BusinessPremiseID\":\"PP1\"}}}";

    private static byte[] resource(String name) throws Exception {
        // Reads the whole resource into memory; try-with-resources closes the stream even when
        // reading throws.
        try (InputStream in = FursTest.class.getResourceAsStream("/furs/" + name)) {
            return in.readAllBytes();
        }
    }

    private static KeyStore store(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("pkcs12");
        store.load(new java.io.ByteArrayInputStream(resource(name + ".p12")), PASSWORD);
        return store;
    }

    private static String b64(byte[] data) {
        // URL-safe alphabet without line breaks, used for every certificate and key store handed
        // to the bridge and for the expected FURS_FileBase64 output.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The certificate list as the page gives it: rows [type, data, password] for the given types. */
    private static String certificates(int... types) throws Exception {
        // Types 2-4 are certificates: {key store, alias} of FURS TLS, FURS Sign and SIGOVCA (the CA).
        String[][] certificateOf = {null, null, {"server", "server"}, {"sign", "sign"}, {"client", "ca"}};
        JSONArray rows = new JSONArray();
        for (int type : types) {
            // Type 1 is the whole client .p12 file, private key included, so the bridge can sign
            // with it. Types 2 to 4 are only the DER encoding of one certificate, looked up by
            // {store, alias}, which is why rows 0 and 1 of certificateOf are null. For example
            // certificates(1, 3) gives [[1,<client.p12>,"changeit"],[3,<sign
            // certificate>,"changeit"]].
            byte[] data = type == 1 ? resource("client.p12")
                    : store(certificateOf[type][0]).getCertificate(certificateOf[type][1]).getEncoded();
            rows.put(new JSONArray().put(type).put(b64(data)).put("changeit"));
        }
        return rows.toString();
    }

    private static FursServer server(KeyStore signer) throws Exception {
        // The trust store holds only the CA certificate stored under alias ca in the client store,
        // so the server accepts client certificates issued by that CA. The server's own TLS
        // identity comes from the server store, and signer is the store whose key signs its
        // answers.
        KeyStore trust = KeyStore.getInstance("pkcs12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", store("client").getCertificate("ca"));
        return new FursServer(store("server"), trust, signer, PASSWORD);
    }

    /** Signs with the other key, under the FURS Sign certificate, so its headers name FURS Sign. */
    private static KeyStore forgedSigner() throws Exception {
        KeyStore forged = KeyStore.getInstance("pkcs12");
        forged.load(null, null);
        // Pairs the other store's private key with the sign store's certificate chain, so the
        // signature does not match the certificate it names.
        forged.setKeyEntry("sign", store("other").getKey("other", PASSWORD), PASSWORD, new Certificate[]{store("sign").getCertificate("sign")});
        return forged;
    }

    /**
     * Text of the page call last returned by pushed(); it starts empty so that the first matching
     * call is accepted.
     */
    private String lastPush = "";

    /** The arguments of the next push to the page's function, after the one seen last. */
    private JSONArray pushed(String function) throws Exception {
        // A call whose text equals the previous one is skipped, which is why consecutive sends
        // vary the document number or the function. For FURS_Invoice_Result(7,8,...) the substring
        // drops the name, the opening parenthesis and the last character, and the brackets turn
        // the argument list into a JSON array.
        String js = awaitJs(s -> s.startsWith(function + "(") && !s.equals(lastPush));
        lastPush = js;
        return new JSONArray("[" + js.substring(function.length() + 1, js.length() - 1) + "]");
    }

    @Test
    public void protectiveMarkIsSignedWithTheClientKeyFromDataOrDatabase() throws Exception {
        // Builds the expected mark independently: the six fields, joined without separators in the
        // order they are passed to FURS_ZOI, are signed with SHA256withRSA by the client key, and
        // the MD5 hex of that signature is the data value.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) store("client").getKey("client", PASSWORD));
        signature.update("123456782026-12-17 10:00:0012PP1B112.20".getBytes());
        String expected = jsonOk(DigestUtils.md5Hex(signature.sign()));

        // Here the certificate comes from the data argument, with an empty query and empty
        // parameters.
        assertEquals(expected, bridge.FURS_ZOI(32, "12345678", "2026-12-17 10:00:00", "12", "PP1", "B1", "12.20", "", "", certificates(1)));

        // Second path: the client row is stored in a local database and the bridge reads it with
        // the given select and bound parameter [1], with an empty data argument; it must give the
        // same mark.
        bridge.DB_Create("local.db");
        bridge.DB_UpdateStructure("create table cert (type integer, data text, password text)");
        bridge.DB_Execute("insert into cert values (?, ?, ?)", new JSONArray().put(1).put(b64(resource("client.p12"))).put("changeit").toString());
        assertEquals(expected, bridge.FURS_ZOI(32, "12345678", "2026-12-17 10:00:00", "12", "PP1", "B1", "12.20",
                "select type, data, password from cert where type = ?", "[1]", ""));

        // Without a type 1 row there is no client key to sign with, and the answer carries result
        // "3" instead of data.
        assertEquals("3", new JSONObject(bridge.FURS_ZOI(32, "1", "2", "3", "4", "5", "6", "", "", certificates(3))).getString("result"));
    }

    private static String jsonOk(String data) throws Exception {
        return new JSONObject().put("result", "").put("data", data).toString();
    }

    @Test
    public void printCodeIsTheDecimalFieldsWithCheckDigitPaddedTo60() throws Exception {
        // The first 54 digits are zeros, so the encoded fields are left-padded with zeros to 60
        // characters.
        String code = new JSONObject(bridge.FURS_PrintCode("12", "1A", "3")).getString("data");
        assertEquals(60, code.length());
        assertTrue(code, code.matches("0{54}261234"));
    }

    @Test
    public void invoiceIsRegisteredOverMutualTls() throws Exception {
        try (FursServer furs = server(store("sign"))) {
            // All four certificate types are sent: the client file as the TLS client identity, and
            // the server, sign and CA certificates for checking the answer. Arguments 7, 8L and
            // 9L, the message ID and the protective mark come back unchanged.
            bridge.FURS_Invoice(furs.url("/invoices"), "", "", certificates(1, 2, 3, 4), 7, 8L, 9L, "m-1", "zoi", INVOICE);
            JSONArray result = pushed("FURS_Invoice_Result");
            // Positions 0 to 5 are the echoed arguments followed by status 0 for success.
            assertEquals("[7,8,\"m-1\",9,\"zoi\",0]", new JSONArray().put(result.get(0)).put(result.get(1)).put(result.get(2))
                    .put(result.get(3)).put(result.get(4)).put(result.get(5)).toString());
            // Position 6 is a 36-character identifier of hex digits and dashes from the server,
            // and position 7 is a token of three dot-separated segments.
            assertTrue(result.getString(6), result.getString(6).matches("[0-9a-f-]{36}"));
            assertEquals(3, result.getString(7).split("\\.").length);

            // The GUID variant takes string identifiers instead of numbers and answers through its
            // own page function, echoing the first and third of them at positions 0 and 3.
            bridge.FURS_InvoiceGUID(furs.url("/invoices"), "", "", certificates(1, 2, 3, 4), "org", "mon", "doc", "m-3", "zoi", INVOICE);
            result = pushed("FURS_Invoice_ResultGUID");
            assertEquals("org", result.getString(0));
            assertEquals("doc", result.getString(3));
            assertEquals(0, result.getInt(5));
        }
    }

    @Test
    public void businessPremiseIsRegistered() throws Exception {
        try (FursServer furs = server(store("sign"))) {
            // The premise ID comes back at position 3, with status 0 and the server's confirmation
            // text at position 6.
            bridge.FURS_BusinessPremise(furs.url("/premises"), "", "", certificates(1, 2, 3, 4), 7, 8L, "m-2", "PP1", 1, PREMISE);
            JSONArray result = pushed("FURS_BusinessPremise_Result");
            assertEquals("PP1", result.getString(3));
            assertEquals(0, result.getInt(5));
            assertEquals("Podjetje vneseno/popravljeno", result.getString(6));
        }
    }

    @Test
    public void rejectedUnverifiedAndBrokenSendsAnswerTheirCodes() throws Exception {
        // Status 5 comes back for a missing certificate type even though nothing listens on port
        // 1. Without type 4 the message names the CA certificate; without type 3 it names the sign
        // certificate.
        bridge.FURS_Invoice("https://127.0.0.1:1/", "", "", certificates(1, 3), 7, 8L, 9L, "m-1", "zoi", INVOICE);
        JSONArray result = pushed("FURS_Invoice_Result");
        assertEquals(5, result.getInt(5));
        assertEquals("Certifikata (tip FURS Sigovca) nisem našel !!!", result.getString(6));
        bridge.FURS_BusinessPremise("https://127.0.0.1:1/", "", "", certificates(2, 4), 7, 8L, "m-2", "PP1", 1, PREMISE);
        result = pushed("FURS_BusinessPremise_Result");
        assertEquals(5, result.getInt(5));
        assertEquals("Certifikata (tip FURS Sign) nisem našel !!!", result.getString(6));

        try (FursServer furs = server(store("sign"))) {
            // A request without a tax number is rejected by the server with status 3 and its
            // message; document number 10 keeps this push distinct from the earlier ones.
            bridge.FURS_Invoice(furs.url("/invoices"), "", "", certificates(1, 2, 3, 4), 7, 8L, 10L, "m-1", "zoi", "{\"InvoiceRequest\":{\"Invoice\":{}}}");
            result = pushed("FURS_Invoice_Result");
            assertEquals(3, result.getInt(5));
            assertEquals("(S002) Davčna številka manjka", result.getString(6));
            bridge.FURS_BusinessPremise(furs.url("/premises"), "", "", certificates(1, 2, 3, 4), 7, 8L, "m-2", "PP2", 1, "{\"BusinessPremiseRequest\":{}}");
            result = pushed("FURS_BusinessPremise_Result");
            assertEquals(3, result.getInt(5));
            assertEquals("(S002) Davčna številka manjka", result.getString(6));

            // A body that is not JSON gives status 1, still echoing document number 11.
            bridge.FURS_Invoice(furs.url("/invoices"), "", "", certificates(1, 2, 3, 4), 7, 8L, 11L, "m-1", "zoi", "no json");
            result = pushed("FURS_Invoice_Result");
            assertEquals(11, result.getInt(3));
            assertEquals(1, result.getInt(5));
        }
        // This server signs with the other store, whose key and certificate are not the sign
        // certificate, so the answer is status 2 with its own message.
        try (FursServer other = server(store("other"))) {
            bridge.FURS_Invoice(other.url("/invoices"), "", "", certificates(1, 2, 3, 4), 7, 8L, 12L, "m-1", "zoi", INVOICE);
            result = pushed("FURS_Invoice_Result");
            assertEquals(12, result.getInt(3));
            assertEquals(2, result.getInt(5));
            assertEquals("Pošiljatelj ni FURS!", result.getString(6));
        }
        // The forged signer names the sign certificate but signs with another key, so the
        // signature check fails and both invoice and premise calls give status 2.
        try (FursServer forged = server(forgedSigner())) {
            bridge.FURS_Invoice(forged.url("/invoices"), "", "", certificates(1, 2, 3, 4), 7, 8L, 13L, "m-1", "zoi", INVOICE);
            result = pushed("FURS_Invoice_Result");
            assertEquals(13, result.getInt(3));
            assertEquals(2, result.getInt(5));
            bridge.FURS_BusinessPremise(forged.url("/premises"), "", "", certificates(1, 2, 3, 4), 7, 8L, "m-2", "PP3", 1, PREMISE);
            result = pushed("FURS_BusinessPremise_Result");
            assertEquals(2, result.getInt(5));

            // Invoice_old is configured through static fields before execute and reports on the
            // same page function as FURS_Invoice; it also gives status 2 for the forged answer.
            Invoice_old.invURL = forged.url("/invoices");
            Invoice_old.certQuery_Data = certificates(1, 2, 3, 4);
            Invoice_old.withGUID = false;
            Invoice_old.documentUID = 14L;
            new Invoice_old(activity).execute(INVOICE);
            result = pushed("FURS_Invoice_Result");
            assertEquals(14, result.getInt(3));
            assertEquals(2, result.getInt(5));
        }
    }

    @Test
    public void certificatesAndFilesAreReadAsTheCodeComputesThem() throws Exception {
        X509Certificate client = (X509Certificate) store("client").getCertificate("client");
        // The serial number is read from the type 1 client file; with no type 1 row the answer is
        // an empty string.
        assertEquals(client.getSerialNumber().toString(), bridge.FURS_ClientCertSerial("", "", certificates(1, 3)));
        assertEquals("", bridge.FURS_ClientCertSerial("", "", certificates(3)));

        // A nested .p12, a top-level .pfx and a non-certificate file let the listing show that
        // subfolders are searched and other suffixes are left out.
        File dir = new File(activity.getFilesDir(), "certs");
        new File(dir, "sub").mkdirs();
        File p12 = new File(dir, "sub/client.p12");
        Files.write(p12.toPath(), resource("client.p12"));
        Files.write(new File(dir, "other.pfx").toPath(), resource("other.p12"));
        Files.write(new File(dir, "notes.txt").toPath(), new byte[]{1});

        // Start is the validity start formatted as year-month-day hours:minutes:seconds; a wrong
        // password gives the text null.
        JSONObject info = new JSONObject(bridge.FURS_CertificateInfo(p12.getPath(), "changeit"));
        assertTrue(info.getString("Start"), info.getString("Start").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("null", bridge.FURS_CertificateInfo(p12.getPath(), "wrong"));
        // Reading the same file from Base64 must give the same JSON as reading it from disk.
        assertEquals(info.toString(), bridge.FURS_CertificateInfoFromBase64(b64(resource("client.p12")), "changeit"));
        assertEquals("null", bridge.FURS_CertificateInfoFromBase64(b64(resource("client.p12")), "wrong"));
        assertEquals(b64(resource("client.p12")), bridge.FURS_FileBase64(p12.getPath()));

        // Two entries, each [full path, file name]; the .txt file is not listed.
        JSONArray files = new JSONArray(bridge.FURS_CertificateFiles(dir.getPath()));
        assertEquals(2, files.length());
        // Slashes may be escaped in the JSON text, so they are unescaped before paths are
        // compared.
        String list = files.toString().replace("\\/", "/");
        assertTrue(list, list.contains("[\"" + p12.getPath() + "\",\"client.p12\"]"));
        assertTrue(list, list.contains("\"other.pfx\""));

        // FURS_FilesWithSuffix finds files with the suffix in a subfolder of Download on external
        // storage and answers their absolute paths.
        File exported = new File(Environment.getExternalStorageDirectory(), "Download/a/invoice.xyz");
        exported.getParentFile().mkdirs();
        Files.write(exported.toPath(), new byte[]{1});
        assertEquals("[\"" + exported.getAbsolutePath() + "\"]", bridge.FURS_FilesWithSuffix(".xyz").replace("\\/", "/"));
    }
}
