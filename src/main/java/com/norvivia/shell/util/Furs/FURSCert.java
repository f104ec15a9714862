package com.norvivia.shell.util.Furs;

/**
 * One certificate of the list: its type (Common.Cert_*), URL-safe base64 data and password.
 */
public class FURSCert {
    private final int type;
    private final String data;
    private final String password;

    public FURSCert(int type, String data, String password) {
        this.type = type;
        this.data = data;
        this.password = password;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getPassword() {
        return password;
    }
}
