/*
 * Computes a code for an invoice. The six fields are concatenated and signed with SHA256withRSA
 * using the client private key from the certificate list, and the MD5 of that signature is
 * returned as hex inside a JSON result from JsonErrorHandler. Failures map to ZOI_003 for a
 * missing certificate, ZOI_001 for hashing and ZOI_002 for any other exception in the signing
 * block.
 */
package com.norvivia.shell.util.Furs;

import android.util.Base64;

import com.norvivia.shell.util.JsonErrorHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class ZOI {

    //region Other
    public static String Get(int width,
                             String tax_number,
                             String formation_date_time,
                             String invoice_serial_number,
                             String bpay_tag,
                             String device_tag,
                             String total_amount,
                             String certQuery,
                             String certQuery_Params,
                             String certQuery_Data)
    {
        // Fields are joined with no separators, so their order and exact text decide the code; for
        // example, "12" + "3" and "1" + "23" give the same input.
        String strZOI =  tax_number+formation_date_time+invoice_serial_number+bpay_tag+device_tag+total_amount;

        Common.Read_CertificateList(certQuery, certQuery_Params,certQuery_Data);

        // Preberem certifikat tipa "Client Private"
        FURSCert cert_Client = Common.getCertificate_ByType(Common.Cert_ClientPrivate);
        // Returns before any key handling; the message names the certificate type that was looked
        // up.
        if (cert_Client == null) return JsonErrorHandler.Set_JSONReturn(Common.ZOI_003, "Certifikata (" + Common.Cert_ClientPrivate +") nisem našel !!!");

        try {
            //Read Private_KeyStore_Data
            InputStream certificate_ClientPrivate_stream = new ByteArrayInputStream(Base64.decode(cert_Client.getData(), Base64.NO_WRAP | Base64.URL_SAFE));
            String certificate_ClientPrivate_Password = cert_Client.getPassword();

            KeyStore keyStore_ClientPrivate = KeyStore.getInstance("pkcs12");
            keyStore_ClientPrivate.load(certificate_ClientPrivate_stream, certificate_ClientPrivate_Password.toCharArray());
            //Extract Private Key
            Enumeration<String> enumeration = keyStore_ClientPrivate.aliases();
            PrivateKey pkey = null;
            // The first alias that yields a key is used. If none does, pkey stays null, initSign
            // throws, and the result is ZOI_002.
            while (enumeration.hasMoreElements()) {
                String keyAlias = enumeration.nextElement();
                if (pkey == null) {
                    pkey = (PrivateKey) keyStore_ClientPrivate.getKey(keyAlias, certificate_ClientPrivate_Password.toCharArray());
                }
            }

            //Sign data with private key
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(pkey);
            signature.update(strZOI.getBytes());

            byte[] signed_bytes = signature.sign();

            certificate_ClientPrivate_stream.close();

            String md5 ="";
            try {
                // Hex.encodeHex writes lowercase digits, so the 16-byte MD5 becomes 32 characters.
                md5 = new String(Hex.encodeHex(DigestUtils.md5(signed_bytes)));
            } catch (Exception e) { return JsonErrorHandler.Set_JSONReturn(Common.ZOI_001, e.getMessage());}

            return JsonErrorHandler.Set_JSONReturn(Common.ZOI_OK, md5);
        } catch (Exception e) { return JsonErrorHandler.Set_JSONReturn(Common.ZOI_002, e.getMessage());}
    }

    public static void main(String[] args){}
    //endregion
}
