package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.CompressionMethod;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the APK expansion zip library's ZipResourceFile: the entries of one or more zip
 * files, a later file's entry replacing an earlier one of the same name. A stored (uncompressed)
 * entry can be opened as a descriptor that spans its bytes inside the zip.
 */
public class ZipResourceFile {
    private final Map<String, FileHeader> entries = new HashMap<>();
    private final Map<String, File> zipOfEntry = new HashMap<>();

    void addPatchFile(File zip) throws IOException {
        // A missing file is skipped silently; the library's addPatchFile opens the file and throws
        // when it is absent.
        if (!zip.isFile()) {
            return;
        }
        for (FileHeader header : new ZipFile(zip).getFileHeaders()) {
            entries.put(header.getFileName(), header);
            zipOfEntry.put(header.getFileName(), zip);
        }
    }

    /** Null when the entry is absent or compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        FileHeader header = entries.get(assetPath);
        if (header == null || header.getCompressionMethod() != CompressionMethod.STORE) {
            return null;
        }
        File zip = zipOfEntry.get(assetPath);
        long dataOffset;
        try (RandomAccessFile file = new RandomAccessFile(zip, "r")) {
            // Local header: 30 fixed bytes, then the name and the extra field, whose lengths are
            // little-endian shorts at offsets 26 and 28.
            file.seek(header.getOffsetLocalHeader() + 26);
            int nameLength = file.read() | (file.read() << 8);
            int extraLength = file.read() | (file.read() << 8);
            dataOffset = header.getOffsetLocalHeader() + 30 + nameLength + extraLength;
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, dataOffset, header.getCompressedSize());
    }
}
