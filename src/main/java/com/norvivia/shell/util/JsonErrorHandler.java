/*
 * Wraps one JSONObject holding an error record under the keys ID, Name and Desc. put writes all
 * three at once, the getters read them back with fallbacks of -1 or an empty string when a key is
 * missing or unreadable, and clear removes all three so the instance can be reused. The static
 * Set_JSONReturn builds a separate result/data JSON string.
 */
package com.norvivia.shell.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonErrorHandler {
	JSONObject resObject = new JSONObject();

    public void put(Number id, String sResult, String sDesc) {
        try {
            resObject.put("ID", id);
            resObject.put("Name", sResult);
            resObject.put("Desc", sDesc);
        } catch (JSONException e) {
            // A JSON failure while writing is rethrown unchecked instead of leaving a partly
            // filled record.
            throw new RuntimeException(e);
        }
    }

    public static String Set_JSONReturn(String sFunct, String sReturnV) {
        JSONObject resObject = new JSONObject();
        try {
            resObject.put("result", sFunct);
            resObject.put("data", sReturnV);
        } catch (JSONException e) {
            // Returns "[]" if building the object fails; otherwise the output looks like
            // {"result":"f","data":"x"}.
            return "[]";
        }
        return resObject.toString();
    }

    public String getAsString() {
        return resObject.toString();
    }

	public Integer getID() {
        try {
    	    return resObject.getInt("ID");
        } catch (JSONException e) {
        }
		return -1;
	}

    /**
     * Reads ID as a string and parses it, e.g. "42" gives 42, while a non-numeric value gives -1.
     */
    public Integer getIDStr() {
        try {
            return Integer.valueOf(resObject.getString("ID"));
        } catch (JSONException | NumberFormatException e) {
        }
        return -1;
    }

    public String getName() {
		try {
	    	return resObject.getString("Name");
		} catch (JSONException e) {
		}
		return "";
	}

    public String getDesc() {
        try {
            return resObject.getString("Desc");
        } catch (JSONException e) {
        }
        return "";
    }

    public void clear() {
        resObject.remove("ID");
        resObject.remove("Name");
        resObject.remove("Desc");
    }
}
