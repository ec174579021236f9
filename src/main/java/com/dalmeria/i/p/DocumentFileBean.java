/*
 * A plain holder that pairs a DocumentFile with its name, absolute path and flags. The constructor
 * fills it, and its users then read and update it in place.
 */
package com.dalmeria.i.p;

import androidx.documentfile.provider.DocumentFile;

/**
 * A file or folder of a SAF tree, keyed by its absolute path in DocumentFileUtils' maps.
 */
public class DocumentFileBean {
    /** True when the entry was found in the tree, false when it was created. */
    public boolean isExist;
    public boolean isDir;
    public DocumentFile documentFile;
    public String name;
    /**
     * This is also the map key, so a change here must be matched by the key it is stored under.
     */
    public String path;
    /** Set once the entry has been written by a copy. */
    public boolean isCopy;

    public DocumentFileBean(boolean isExist, boolean isDir, DocumentFile documentFile, String name, String path) {
        this.isExist = isExist;
        this.isDir = isDir;
        this.documentFile = documentFile;
        this.name = name;
        this.path = path;
    }
}
