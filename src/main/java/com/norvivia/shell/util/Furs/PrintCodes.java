/*
 * Builds a code of at least 60 characters from a hexadecimal tag and two other tags, plus a
 * digit-sum check digit, wrapped as JSON by JsonErrorHandler.
 */
package com.norvivia.shell.util.Furs;

import com.norvivia.shell.util.JsonErrorHandler;

import java.math.BigInteger;

public class PrintCodes {

    public static String Get(String UID_TCR_Oznaka, String OznakaURE, String OznakaNU)  {
        try {
            String buff = "";
            Integer sum = 0;
            BigInteger hexBigInteger = new BigInteger(OznakaURE, 16);
            String stringPrint = hexBigInteger.toString() + UID_TCR_Oznaka + OznakaNU;
            // Example: OznakaURE "ff" becomes 255; with UID_TCR_Oznaka "12" and OznakaNU "3" the
            // text is "255123", the digits sum to 18, and 8 is appended. Non-hex input gives
            // PrintCode_001.
            for (int i = 0; i < stringPrint.length(); i++) { sum = sum + Character.getNumericValue(stringPrint.charAt(i)); }

            // append the check digit and left-pad with zeros to 60 characters
            buff = stringPrint + sum % 10;
            while (buff.length() < 60) {
                buff = "0" + buff;
            }
            return JsonErrorHandler.Set_JSONReturn(Common.PrintCode_OK, buff);
        } catch (Exception e) { return JsonErrorHandler.Set_JSONReturn(Common.PrintCode_001, e.getMessage());}
    }

    public static void main(String[] args) {}

}
