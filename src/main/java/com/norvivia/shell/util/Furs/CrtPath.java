package com.norvivia.shell.util.Furs;

/**
 * A certificate file found on the device: its full path and its name.
 */
public class CrtPath {
    private final String fullPath;
    private final String fileName;

    public CrtPath(String fullPath, String fileName) {
        this.fullPath = fullPath;
        this.fileName = fileName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getFileName() {
        return fileName;
    }
}
