/*
 * Works with the primary shared storage, mainly Android/data and Android/obb, through Storage
 * Access Framework tree URIs, since the code treats those directories as reachable only through
 * DocumentFile from Android 11 on. The caller first asks the user for a tree grant with
 * requestAndroidDataPermission or requestAndroidObbPermission, then passes the picker result to
 * onActivityResult, which persists it; isGrant checks that grant later. checkAndCollectAndroidRF
 * walks a package directory into a map keyed by absolute file path, and getFos and
 * checkGetAndCreate use that map to find or create missing parents before opening a stream. Paths
 * and document URIs are converted by cutting a fixed encoded prefix and URL-decoding the rest. The
 * singleton only caches the two root DocumentFiles.
 */
package com.dalmeria.i.p;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;

public class DocumentFileUtils {

    private static volatile DocumentFileUtils mIns;

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    public static final String ANDROID_DATA = "Android/data";
    /**
     * Ends with "/", so replacing it in a full path leaves a path relative to the storage root.
     */
    public static String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    /*内置sd卡目录*/
    public static final Uri ROOT_URI =  new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("tree")
            .appendPath("primary:").build();
    /**
     * Uri.Builder.appendPath percent-encodes each segment, so ":" becomes "%3A" and "/" becomes
     * "%2F"; the string form is ".../tree/primary%3A", and every prefix comparison below is made
     * against these encoded strings.
     */
    public static final String ROOT_URI_STR = ROOT_URI.toString();

    /*内置sd卡/Android/data目录*/
    public static final Uri DATA_URI =  new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("tree")
            .appendPath("primary:Android/data").build();
    public static final String DATA_URI_STR = DATA_URI.toString();

    /*内置sd卡/Android/obb目录*/
    public static final Uri OBB_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("tree")
            .appendPath("primary:Android/obb").build();
    public static final String OBB_URI_STR = OBB_URI.toString();

    public static final Uri DATA_PKG =  new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("tree")
            .appendPath("primary:Android/data")
            .appendPath("document")
            .appendPath("primary:").build();
    public static final String DATA_PKG_STR = DATA_PKG.toString();
    /**
     * Length of ".../tree/primary%3AAndroid%2Fdata/document/primary%3A". Cutting this many
     * characters from a document URI under the data tree leaves the encoded storage-relative path,
     * for example "Android%2Fdata%2Fpkg".
     */
    public static final int DATA_PKG_STR_LEN = DATA_PKG_STR.length();

    public static final Uri OBB_PKG = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("tree")
            .appendPath("primary:Android/obb")
            .appendPath("document")
            .appendPath("primary:").build();
    public static final String OBB_PKG_STR = OBB_PKG.toString();
    public static final int OBB_PKG_STR_LEN = OBB_PKG_STR.length();

    public static final String ANDROID_DATA_PATH = String.format("%s%s", root, ANDROID_DATA);

    /**
     * Cache keyed by tree URI string. It is a plain HashMap with no locking, so concurrent callers
     * share it unguarded.
     */
    public HashMap<String, DocumentFile> mDocumentFileMap = new HashMap<>();

    private DocumentFileUtils() {}

    /**
     * Double-checked lazy creation; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static final DocumentFileUtils getIns() {
        if (mIns == null) {
            synchronized (DocumentFileUtils.class) {
                if (mIns == null) {
                    mIns = new DocumentFileUtils();
                }
            }
        }
        return mIns;
    }

    /**
     * Matches the persisted grant by exact URI string and looks only at the read bit. Below KitKat
     * persisted grants cannot be queried, so the answer there is false.
     */
    public static boolean isGrant(Context context, String targetUri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        for (UriPermission persistedUriPermission : context.getContentResolver().getPersistedUriPermissions()) {
            if (persistedUriPermission.isReadPermission() && persistedUriPermission.getUri().toString().equals(targetUri)) {
                return true;
            }
        }
        return false;
    }

    private static final int REQUEST_CODE_FOR_DIR = 3000;

    /**
     * 申请目录的读写权限
     */
    public static void requestSDCardDirPermission(Activity context, int requestCode, Uri uri) {
        // The flags mark the grant as read/write, persistable and covering every document under
        // the chosen tree.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // The hint that opens the picker at the given directory is only supported from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 在Activity的onActivityResult中调用该方法
     */
    public static void onActivityResult(Context context, int requestCode, Intent intent, Runnable runnable) {
        // The intent must not be null, because getData is called before any check.
        Uri uri = intent.getData();
        // Only the read and write bits are kept, since those are the only flags
        // takePersistableUriPermission accepts.
        int takeFlags = (intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // Only results requested with REQUEST_CODE_FOR_DIR (3000) are persisted. A caller that
        // passed another code to requestSDCardDirPermission gets no grant taken here, and the
        // runnable is not run.
        if (requestCode == REQUEST_CODE_FOR_DIR) {
            if (uri != null) {
                context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }

    private static Uri getAndroidUri(Context context, String androidUri) {
        File file = new File(Environment.getExternalStorageDirectory(), androidUri);
        // fromTreeUri turns the tree URI into the URI of the tree's root document, which is what
        // the picker takes as its initial location.
        return DocumentFile.fromTreeUri(context, buildSDCardUri(file)).getUri();
    }

    public static void requestAndroidDataPermission(Activity context) {
        Uri androidData = getAndroidUri(context, ANDROID_DATA);
        requestSDCardDirPermission(context, REQUEST_CODE_FOR_DIR, androidData);
    }

    public static void requestAndroidObbPermission(Activity context) {
        Uri androidObb = getAndroidUri(context, "Android/obb");
        requestSDCardDirPermission(context, REQUEST_CODE_FOR_DIR, androidObb);
    }

    /**
     * Only the tree prefix is replaced with root. The rest of the URI, including any "/document/"
     * part, is kept and then percent-decoded.
     */
    public static String changeUriToPath(Uri uri) {
        // content://com.android.externalstorage.documents/tree/primary%3APictures/document/primary%3APictures%2Fapplication_mydemo.png

        String str = uri.toString().replace(ROOT_URI_STR, root);
        return URLDecoder.decode(str);
    }

    public static String getName(Uri uri) {
        // Decoding first turns "%2F" into "/", so ".../primary%3ADownload%2Fa.png" yields "a.png"
        // rather than the whole encoded document id.
        String str = URLDecoder.decode(uri.toString());
        return str.substring(str.lastIndexOf("/") + 1);
    }

    /**
     * @param absolutePath /storage/emulated/0/Android/data
     */
    public static Uri buildSDCardUri(String absolutePath) {
        // With root "/storage/emulated/0/", "/storage/emulated/0/Android/data" becomes
        // "Android/data" and then the tree id "primary:Android/data". The input is decoded first
        // because appendPath encodes it again, and already-encoded input would otherwise be
        // encoded twice.
        String path = absolutePath.replace(root, "");
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath("tree")
                .appendPath(String.format("primary:%s", URLDecoder.decode(path)))
                .build();
    }

    public static Uri buildSDCardUri(File pathFile) {
        return buildSDCardUri(pathFile.getAbsolutePath());
    }

    public DocumentFile getDocumentFile(String uriStr) {
        return mDocumentFileMap.get(uriStr);
    }

    public void putDocumentFile(String uriStr, DocumentFile documentFile) {
        mDocumentFileMap.put(uriStr, documentFile);
    }

    /**
     * 获取uri的AndroidData的DocumentFile
     */
    public DocumentFile getAndroidData(Context context) {
        // The lookup goes through getIns(), which is the same singleton, so the cache is shared.
        // The application context is used so the cached DocumentFile does not hold an Activity.
        DocumentFile documentFile = getIns().getDocumentFile(DATA_URI_STR);
        if (documentFile == null) {
            documentFile = DocumentFile.fromTreeUri(context.getApplicationContext(), DATA_URI);
            putDocumentFile(DATA_URI_STR, documentFile);
        }
        return documentFile;
    }

    /**
     * 获取uri的AndroidObb的DocumentFile
     */
    public DocumentFile getAndroidObb(Context context) {
        DocumentFile documentFile = getIns().getDocumentFile(OBB_URI_STR);
        if (documentFile == null) {
            documentFile = DocumentFile.fromTreeUri(context.getApplicationContext(), OBB_URI);
            putDocumentFile(OBB_URI_STR, documentFile);
        }
        return documentFile;
    }

    /**
     * 获取AndroidObb对应包名的DocumentFile
     */
    public static DocumentFile getAndroidObb(Context context, String pkgName) {
        // Not cached. The package directory is created under the obb tree when findFile returns
        // nothing or a missing entry.
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, OBB_URI);
        DocumentFile file = documentFile.findFile(pkgName);
        if (file == null || !file.exists()) {
            file = documentFile.createDirectory(pkgName);
        }
        return file;
    }

    /**
     * 获取AndroidData对应包名的DocumentFile
     */
    public static DocumentFile getAndroidData(Context context, String pkgName) {
        DocumentFile data = DocumentFile.fromTreeUri(context, DATA_URI);
        DocumentFile file = data.findFile(pkgName);
        if (file == null || !file.exists()) {
            file = data.createDirectory(pkgName);
        }
        return file;
    }

    /**
     * @uri content://com.android.externalstorage.documents/tree/primary:Download/document/primary:Download/xus1_png_icon_reg_shortcut_normal.png
     */
    public static ParcelFileDescriptor openFileDescriptor(Context context, DocumentFile documentFile) throws Exception {
        // Mode "rwt" truncates existing content. The caller owns the returned descriptor and must
        // close it.
        return context.getContentResolver().openFileDescriptor(documentFile.getUri(), "rwt");
    }

    /**
     * @uri content://com.android.externalstorage.documents/tree/primary:Download/document/primary:Download/xus1_png_icon_reg_shortcut_normal.png
     */
    public static FileOutputStream openOutputStream(Context context, DocumentFile documentFile) throws Exception {
        return openOutputStream(context, documentFile, false);
    }

    /**
     * @uri content://com.android.externalstorage.documents/tree/primary:Download/document/primary:Download/xus1_png_icon_reg_shortcut_normal.png
     */
    public static FileOutputStream openOutputStream(Context context, DocumentFile documentFile, boolean isAppend) throws Exception {
        // "rwt" truncates the file; "rw" keeps its existing bytes, and an append starts at their end.
        ParcelFileDescriptor fileDescriptor = context.getApplicationContext().getContentResolver().openFileDescriptor(documentFile.getUri(),
                isAppend ? "rw" : "rwt");
        FileOutputStream fos = new FileOutputStream(fileDescriptor.getFileDescriptor());
        if (isAppend) {
            // A stream built on a raw descriptor has no append mode, so the channel is moved to
            // the current size before any write.
            fos.getChannel().position(fos.getChannel().size());
        }
        return fos;
    }

    /**
     * 检查AndroidData/AndroidObb的DocumentFile对应的文件是否存在
     */
    public static boolean isExists(DocumentFile documentFile, boolean isObb) {
        String uriStr = documentFile.getUri().toString();
        // Example: a URI ending in "document/primary%3AAndroid%2Fdata%2Fpkg%2Fa.txt" leaves
        // "Android/data/pkg/a.txt", which is then resolved against the storage root. The isObb
        // flag must match the tree the URI belongs to, because only the prefix length is used, not
        // its text.
        uriStr = URLDecoder.decode(uriStr.substring(isObb ? OBB_PKG_STR_LEN : DATA_PKG_STR_LEN));
        File file = new File(Environment.getExternalStorageDirectory(), uriStr);
        return file.exists();
    }

    public static String getAbsolutePath(DocumentFile documentFile, boolean isObb) {
        String uriStr = documentFile.getUri().toString();
        uriStr = URLDecoder.decode(uriStr.substring(isObb ? OBB_PKG_STR_LEN : DATA_PKG_STR_LEN));
        return new File(Environment.getExternalStorageDirectory(), uriStr).getAbsolutePath();
    }

    public static String getRelativePath(DocumentFile documentFile, boolean isObb) {
        String uriStr = documentFile.getUri().toString();
        return URLDecoder.decode(uriStr.substring(isObb ? OBB_PKG_STR_LEN : DATA_PKG_STR_LEN));
    }

    /**
     * 创建不存在的documentFile文件
     */
    public static DocumentFileBean checkGetAndCreate(HashMap<String, DocumentFileBean> documentFileBeanMap, File file, boolean isDir) {
        // Recurses upward until it reaches a path already in the map, then creates each missing
        // level on the way back down. At least one ancestor must already be in the map, as
        // checkAndCollectAndroidRF provides; otherwise the walk reaches the top of the path with a
        // null parent.
        String path = file.getAbsolutePath();
        DocumentFileBean documentFileBean = documentFileBeanMap.get(path);
        String name = file.getName();
        if (documentFileBean == null) {
            File parentFile = file.getParentFile();
            // 上级目录，默认为目录
            DocumentFileBean parentFileBean = checkGetAndCreate(documentFileBeanMap, parentFile, true);
            // 当前文件或目录创建
            DocumentFile created = isDir ? parentFileBean.documentFile.createDirectory(name) : parentFileBean.documentFile.createFile("*/*", name);
            // The first constructor argument is false for entries created here and true for those
            // found by collectAndroidF.
            documentFileBean = new DocumentFileBean(false, isDir, created, name, path);
            documentFileBeanMap.put(path, documentFileBean);
        }
        return documentFileBean;
    }

    public static FileOutputStream getFos(Context context, HashMap<String, DocumentFileBean> documentFileBeanMap, String targetFilePath, boolean is11, boolean isDir) throws Exception {
        return getFos(context, documentFileBeanMap, targetFilePath, is11, isDir, false);
    }

    public static FileOutputStream getFos(Context context, HashMap<String, DocumentFileBean> documentFileBeanMap, String targetFilePath, boolean is11, boolean isDir, boolean isAppend) throws Exception {
        File targetFile = new File(targetFilePath);
        FileOutputStream fos = null;
        // 通过DocumentFile写入
        if (is11) {
            DocumentFileBean targetFileBean = documentFileBeanMap.get(targetFile.getAbsolutePath());
            if (targetFileBean == null) {
                targetFileBean = checkGetAndCreate(documentFileBeanMap, targetFile, isDir);
            }
            // 标识该文件已经被复制过
            targetFileBean.isCopy = true;
            fos = openOutputStream(context, targetFileBean.documentFile, isAppend);
        } else {
            File parentFile = targetFile.getParentFile();
            parentFile.mkdirs();
            fos = new FileOutputStream(targetFile);
        }
        return fos;
    }


    /**
     * 校验并收集Android/data或Android/obb下包名目录，不存在则创建
     * @return 包名对应的目录
     */
    public static DocumentFile checkAndCollectAndroidRF(Context context, HashMap<String, DocumentFileBean> documentFileBeanMap, boolean isObb, String name) {
        return checkAndCollectAndroidRF(context, documentFileBeanMap, isObb, name, null);
    }
    public static DocumentFile checkAndCollectAndroidRF(Context context, HashMap<String, DocumentFileBean> documentFileBeanMap, boolean isObb, String name, String ignoreDir) {
        // Android/obb 或 Android/data
        DocumentFile androidObbDF = null;
        if (isObb) {
            androidObbDF = DocumentFileUtils.getIns().getAndroidObb(context);
        } else {
            androidObbDF = DocumentFileUtils.getIns().getAndroidData(context);
        }

        // 包名目录
        DocumentFile androidObbPkgDF = androidObbDF.findFile(name);
        // An existing package directory is walked recursively. A new one is empty, so only its own
        // entry is added.
        if (androidObbPkgDF != null && androidObbPkgDF.exists()) {
            collectAndroidF(documentFileBeanMap, androidObbPkgDF, ignoreDir);
        } else {
            // 不存在则先创建文件夹
            androidObbPkgDF = androidObbDF.createDirectory(name);
            // 文件目录全路径
            String absolutePath = getAbsolutePath(androidObbPkgDF, isObb);
            DocumentFileBean androidObbPkgFileBean = new DocumentFileBean(false, true, androidObbPkgDF, name, absolutePath);
            documentFileBeanMap.put(androidObbPkgFileBean.path, androidObbPkgFileBean);
        }

        return androidObbPkgDF;
    }

    /**
     * 遍历当前目录下的所有文件文件和目录，包括文件，子文件夹（多层目录）
     */
    public static void collectAndroidF(HashMap<String, DocumentFileBean> documentFileBeanMap, DocumentFile documentFile, String ignoreDir) {
        String uriStr = documentFile.getUri().toString();
        // 非全路径
        uriStr = uriStr.startsWith(DATA_PKG_STR) ? uriStr.substring(DATA_PKG_STR.length()) : uriStr.substring(OBB_PKG_STR.length());
        // 相对sd卡根目录的路径
        uriStr = URLDecoder.decode(uriStr);
        File file = new File(Environment.getExternalStorageDirectory(), uriStr);
        // 文件/目录名称
        String name = file.getName();
        // ignoreDir is compared with the decoded storage-relative path, such as
        // "Android/data/pkg/cache". Returning before the entry is added skips that directory and
        // everything beneath it.
        if (uriStr.equals(ignoreDir)) {
            return;
        }
        // 创建信息bean
        DocumentFileBean documentFileBean = new DocumentFileBean(true, documentFile.isDirectory(), documentFile, name, file.getAbsolutePath());
        // Directory status comes from the DocumentFile: from Android 11 on, java.io.File cannot see
        // into Android/data or Android/obb.
        // The key is the absolute path, so an entry already in the map is replaced.
        documentFileBeanMap.put(file.getAbsolutePath(), documentFileBean);
        if (documentFileBean.isDir) {
            DocumentFile[] documentFiles = documentFile.listFiles();
            // Each child is handled by the same method, so the whole subtree ends up in the map,
            // keyed by absolute path.
            for (DocumentFile df : documentFiles) {
                collectAndroidF(documentFileBeanMap, df, ignoreDir);
            }
        }
    }
}
