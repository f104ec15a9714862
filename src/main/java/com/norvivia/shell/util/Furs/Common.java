/*
 * Shared constants and helpers for the certificate-based requests: certificate type codes, outcome
 * codes, and the static certificateList that Read_CertificateList fills and getCertificate_ByType
 * reads. Read_CertificateList must run before any lookup, since it clears the list and rebuilds it
 * from inline JSON rows or a database query. CheckIfSenderIsFurs verifies a signed reply token
 * against a certificate from that list, and ClientCert_Serial reports the client certificate's
 * serial. The remaining methods find PKCS#12 files on storage, Base64-encode them and read their
 * validity dates.
 */
package com.norvivia.shell.util.Furs;

import android.database.Cursor;
import android.os.Environment;
import android.util.Base64;

import com.norvivia.shell.util.DB.Database;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Common {

    /**
     * Type codes matched against each FURSCert's type, which comes from the first value of a
     * certificate row.
     */
    public static Integer Cert_ClientPrivate = 1;
    public static Integer Cert_FURS_TLS = 2;
    public static Integer Cert_FURS_Sign = 3;
    public static Integer Cert_FURS_SIGOVCA = 4;

    /**
     * Outcome codes stored in BusinessPremise_old.returnID; each one's meaning comes from where
     * that class assigns it.
     */
    public static Integer BP_OK = 0;
    public static Integer BP_001 = 1;
    public static Integer BP_002 = 2;
    public static Integer BP_003 = 3;
    public static Integer BP_004 = 4;
    public static Integer BP_005 = 5;

    public static Integer INV_OK = 0;
    public static Integer INV_001 = 1;
    public static Integer INV_002 = 2;
    public static Integer INV_003 = 3;
    public static Integer INV_004 = 4;
    public static Integer INV_005 = 5;
    public static Integer INV_006 = 6;

    public static String PrintCode_OK = "";
    public static String PrintCode_001 = "1";

    public static String ZOI_OK = "";
    public static String ZOI_001 = "1";
    public static String ZOI_002 = "2";
    public static String ZOI_003 = "3";

    //Array list of FURSCert objects
    public static List<FURSCert> certificateList = new ArrayList<FURSCert>();


    /**
     * Each row holds three values: type, Base64 certificate data and password. A non-empty
     * certQuery_Data must be a JSON array of JSON arrays; for example, [[1,"AAA","pw"]] yields one
     * FURSCert of type 1. Otherwise certQuery runs with certQuery_Params as a JSON array of string
     * arguments. Exceptions are only printed, so a failure leaves the list empty or partly filled
     * and later lookups return null.
     */
    public static void Read_CertificateList(String certQuery, String certQuery_Params, String certQuery_Data){
        try {
            int certType=0;
            String certData="";
            String certPassword="";
            Cursor cursor;
            FURSCert cert;
            JSONArray params;
            String qParams = "";
            String qData = "";
            String rowText = "";


            // Clearing first keeps certificates from a previous call out of this one.
            Common.certificateList.clear();
            qParams = certQuery_Params;
            qData = certQuery_Data;
            if ((qData != null) && (!qData.equals(""))) {
                //Extract json array
                JSONArray jsonArray = new JSONArray(qData);

                //Iterate all rows from string array
                for (int i =0 ; i<jsonArray.length() ;i++) {
                    rowText = jsonArray.get(i).toString();

                    JSONArray row = new JSONArray(rowText);


                    //Get values from each row
                    certType = row.getInt(0);
                    certData = row.get(1).toString();
                    certPassword = row.get(2).toString();

                    cert = new FURSCert(certType, certData, certPassword);
                    Common.certificateList.add(cert);
                }
            } else {
                params = new JSONArray();
                // The literal text "null" means no arguments; any other value must parse as a JSON
                // array.
                if (!qParams.equalsIgnoreCase("null")) {
                    params = new JSONArray(qParams);
                }
                String[] paramsArray = new String[params.length()];
                for(int i = 0; i < params.length(); i++) {
                    paramsArray[i] = params.getString(i);
                }
                cursor = Database.sqlOpen(certQuery, paramsArray);
                // An empty result adds nothing, so every later lookup returns null.
                if (cursor.getCount()!=0){
                    cursor.moveToFirst();
                    int columnCount=cursor.getColumnCount();
                    while (!cursor.isAfterLast()){
                        // Columns are read by position and only the first three are used; extra
                        // columns are ignored.
                        for(int ii = 0;ii<columnCount;ii++){
                            switch (ii){
                                case 0:certType=cursor.getInt(ii); break;
                                case 1:certData=cursor.getString(ii);break;
                                case 2:certPassword=cursor.getString(ii);break;
                            }

                        }
                        cert=new FURSCert(certType,certData,certPassword);
                        Common.certificateList.add(cert);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first certificate of the given type in list order, so later duplicates are
     * ignored; returns null when none match or the list is empty.
     */
    public static FURSCert getCertificate_ByType(int type)
    {
        FURSCert returnVal = null;
        for (FURSCert f : Common.certificateList) {
            if (f.getType()==type) {
                if (returnVal == null){
                    returnVal = f;
                }
            }
        }
        return returnVal;
    }

    /**
     * Returns false when the token lacks exactly three parts or its header's serial or issuer
     * differs from the certificate's. A header that isn't JSON, or that lacks serial or
     * issuer_name, throws instead.
     */
    public static boolean CheckIfSenderIsFurs(FURSCert ca, String token) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, JSONException, InvalidKeyException, SignatureException {
        // The reply token "header.payload.signature" is from FURS when its header names the FURS
        // Sign certificate (its serial and its issuer) and that certificate's key signed
        // "header.payload" (RS256).
        String[] parts = token.split("\\.");
        X509Certificate signCert;
        try (InputStream in = new ByteArrayInputStream(Base64.decode(ca.getData(), Base64.URL_SAFE | Base64.NO_WRAP))) {
            signCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // The header is decoded before the part count is checked; a token with no dots still has a
        // first part, so this line runs for it too.
        JSONObject jsonHeader = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8"));
        if (parts.length != 3
                || !signCert.getSerialNumber().equals(new BigInteger(jsonHeader.get("serial").toString()))
                || !signCert.getIssuerX500Principal().equals(new X500Principal(jsonHeader.getString("issuer_name")))) {
            return false;
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(signCert);
        // The signed input is the first two segments exactly as received, still in Base64, joined
        // by a dot.
        verifier.update((parts[0] + "." + parts[1]).getBytes("UTF-8"));
        return verifier.verify(Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_WRAP));
    }


    /**
     * Returns the client certificate's serial number in decimal, e.g. serial 0x1F gives "31".
     * Returns "" when no client certificate is listed or its container, key or certificate cannot
     * be read.
     */
    public static String ClientCert_Serial(String certQuery, String certQuery_Params, String certQuery_Data){
        Read_CertificateList(certQuery, certQuery_Params, certQuery_Data);

        //Preveri ce je ClientCert certifikat
        FURSCert fc = Common.getCertificate_ByType(Common.Cert_ClientPrivate);
        if (fc == null) {
            return "";
        }
        try
        {
            InputStream cert_file_raw = new ByteArrayInputStream(Base64.decode(fc.getData(), Base64.URL_SAFE | Base64.NO_WRAP));
            String clientCertPass = fc.getPassword();
            KeyStore caKeyStore = KeyStore.getInstance("pkcs12");
            caKeyStore.load(cert_file_raw, clientCertPass.toCharArray());

            X509Certificate x509WithPrivateKey = null;
            PrivateKey pvt = null;

            String alias = "";
            // Picks the first alias whose entry yields a private key; while none has, alias
            // follows the latest one seen, so a store without keys ends on its last alias.
            Enumeration<String> e = caKeyStore.aliases();
            while (e.hasMoreElements()) {
                String al = e.nextElement();
                if (pvt == null) {
                    pvt = (PrivateKey) caKeyStore.getKey(al, clientCertPass.toCharArray());
                    alias = al;
                }
            }
            x509WithPrivateKey = (X509Certificate) caKeyStore.getCertificate(alias);
            return x509WithPrivateKey.getSerialNumber().toString();
        }
        catch (Exception e) {
            return "";
        }
    }


    /**
     * Walks the directory tree depth-first and returns every .p12 or .pfx file, skipping names
     * that start with a dot at every level, directories included. Returns an empty list when the
     * path is not a readable directory, because list() then gives null.
     */
    public static List<CrtPath> getListOfFiles(String directoryName) {
        List<CrtPath> listOfFiles= new ArrayList<>();
        File file = new File(directoryName);
        String fullFileName = "";
        // get all the files from a directory
        String[] fList = file.list();
        if (fList != null) {
            for (String fileName : fList) {
                if (!fileName.startsWith(".")) {
                    // Adds a separator only when the path lacks a trailing one, so both "certs"
                    // and "certs/" with "a.p12" give "certs/a.p12".
                    if (!directoryName.endsWith(File.separator)) {
                        fullFileName=directoryName + File.separator + fileName;
                    }
                    else {
                        fullFileName=directoryName + fileName;
                    }
                    if (new File(fullFileName).isDirectory()) {
                        // recursive call if it's a directory
                        listOfFiles.addAll(getListOfFiles(fullFileName));
                    } else {
                        // check for filtering by file name
                        boolean isFile = false;
                        // Matching is case-sensitive, so a name ending in .P12 is not listed.
                        String[] items = {".p12",".pfx"};
                        for (String s : items) {
                            if (fullFileName.endsWith(s)) {
                                isFile = true;
                            }
                        }
                        if (isFile) {// add the file to the list if the extension is correct
                            listOfFiles.add(new CrtPath(fullFileName,fileName));
                        }
                    }
                }
            }
        }
        return listOfFiles;
    }


    /**
     * Encodes the whole file as URL-safe Base64 without line breaks, the form this class decodes
     * certificate data from; returns "" on any read failure.
     */
    public static String Get_FileBase64(String filePath){
        try {
            byte[] fileData = FileUtils.readFileToByteArray(new File(filePath));
            return Base64.encodeToString(fileData, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        catch (Exception ex){
            return "";
        }
    }

    /**
     * Reads the certificate under the store's first alias and returns JSON with Start and End
     * formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone. Any failure, including a
     * wrong password or an empty store, yields the four-letter text "null" rather than a null
     * reference.
     */
    public static String Get_CertificateInfo(String filePath, String filePwd) {
        Date startDate = null;
        Date endDate = null;

        try (InputStream inputStream = new FileInputStream(filePath)) {

            KeyStore caKeyStore = KeyStore.getInstance("pkcs12");
            caKeyStore.load(inputStream, filePwd.toCharArray());

            X509Certificate cer = (X509Certificate) caKeyStore.getCertificate(caKeyStore.aliases().nextElement());
            startDate = cer.getNotBefore();
            endDate = cer.getNotAfter();
            JSONObject retObj = new JSONObject();
            Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            retObj.put("Start", formatter.format(startDate));
            retObj.put("End", formatter.format(endDate));
            return retObj.toString();
        }
        catch(Exception ex){

            return "null";
        }
    }

    /**
     * Same result as Get_CertificateInfo, but reads the PKCS#12 data from URL-safe Base64 text,
     * such as the data field of a certificate row.
     */
    public static String Get_CertificateInfoFromBase64(String base64Cert, String filePwd) {
        Date startDate = null;
        Date endDate = null;

        try {
            InputStream inputStream = new ByteArrayInputStream(Base64.decode(base64Cert, Base64.URL_SAFE | Base64.NO_WRAP));

            KeyStore caKeyStore = KeyStore.getInstance("pkcs12");
            caKeyStore.load(inputStream, filePwd.toCharArray());

            X509Certificate cer = (X509Certificate) caKeyStore.getCertificate(caKeyStore.aliases().nextElement());
            inputStream.close();
            startDate = cer.getNotBefore();
            endDate = cer.getNotAfter();
            JSONObject retObj = new JSONObject();
            Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            retObj.put("Start", formatter.format(startDate));
            retObj.put("End", formatter.format(endDate));
            return retObj.toString();
        }
        catch(Exception ex){

            return "null";
        }
    }


    /**
     * Recursively searches the whole external storage root for files whose names end with ext,
     * case-sensitively; for example, ".pfx" matches a.pfx but not a.PFX.
     */
    public static List<File> getListOfFilesWithSuffix(String ext) {
        ArrayList<File> fileList = new ArrayList<File>();
        File rootDir = Environment.getExternalStorageDirectory();
        searchFiles(rootDir, ext, fileList);
        return fileList;
    }

    /**
     * Depth-first walk that appends matches to the shared fileList; a directory whose listFiles
     * returns null is skipped, and dot-names are not filtered here.
     */
    private static void searchFiles(File dir, String ext, List<File> fileList) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(ext)) {
                    fileList.add(file);
                }
                else if (file.isDirectory()) {
                    searchFiles(file, ext, fileList);
                }
            }
        }
    }
}
