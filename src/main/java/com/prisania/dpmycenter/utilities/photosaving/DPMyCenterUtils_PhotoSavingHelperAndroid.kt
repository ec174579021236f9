/*
 * Copies an image file into the device's public DCIM/Camera folder and reports the outcome back to
 * Unity. Initialize stores the Unity object and the two method names that CallBackToUnity chooses
 * between. SaveImage builds the destination path, creates the folder if needed and copies the
 * bytes in fixed-size chunks. It then broadcasts a media scan so the gallery can list the file,
 * and sends the success message. Any exception during the copy or broadcast closes the open
 * streams, sends the failure message and logs the error.
 */
package com.prisania.dpmycenter.utilities.photosaving

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log

import com.unity3d.player.UnityPlayer

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class DPMyCenterUtils_PhotoSavingHelperAndroid {
    private val _debugTag = "DPMyCenterUtils_PhotoSavingHelperAndroid";
    private val _cameraFolder = "/Camera/";
    /**
     * Chunk size in bytes for each read and write in the copy loop.
     */
    private val _byteArrayLength = 2048;
    private val _uselessResponseCode = "";
    private var _unityGameObjName : String = ""
    private var _successMethodName : String = ""
    private var _failureMethodName : String = ""

    private fun CallBackToUnity(result : Boolean)
    {
        val methodName = if (result) _successMethodName else _failureMethodName
        // The receiving Unity method gets this field as its string argument, so it can tell the
        // outcome only from which method was called.
        UnityPlayer.UnitySendMessage(_unityGameObjName, methodName, _uselessResponseCode)
    }

    fun Initialize(unityGameObjName : String, successMethodName : String, failureMethodName : String)
    {
        this._unityGameObjName = unityGameObjName
        this._successMethodName = successMethodName
        this._failureMethodName = failureMethodName
    }

    fun SaveImage(sourceFilePath : String, destinationFileName : String) {

        Log.d(_debugTag, "Source path is : " + sourceFilePath);

        val sourceFile = File(sourceFilePath);

        // Get the camera folder. Create if needed
        val cameraDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // For example, a DCIM path of /storage/emulated/0/DCIM gives
        // /storage/emulated/0/DCIM/Camera/, and the file name is appended directly to that.
        val cameraDirectoryFullPath = cameraDirectory.absolutePath + _cameraFolder;
        val destinationDir = File(cameraDirectoryFullPath)
        if (!destinationDir.exists()) {
            Log.d(_debugTag, "Making camera directory");
            destinationDir.mkdirs();
        } else {
            Log.d(_debugTag, "Directory already exists!");
        }

        // Build the destination file path
        val destinationFullPath = cameraDirectoryFullPath + destinationFileName;
        Log.d(_debugTag, "Destination path is : " + destinationFullPath);
        val destinationFile = File(destinationFullPath);

        var stream : FileInputStream? = null
        var output : FileOutputStream? = null
        try {
            // Copy the file over if we can read the source file
            stream = FileInputStream(sourceFile);
            // Opening the output stream creates the file or truncates an existing file with the
            // same name, so a repeated name overwrites the earlier copy.
            output = FileOutputStream(destinationFile);
            val byteArray = ByteArray(_byteArrayLength);
            var amountRead = stream.read(byteArray);
            // read returns -1 at end of file. A 5000-byte source is written as 2048, 2048 and then
            // 904 bytes before the loop stops.
            while (amountRead > 0) {
                output.write(byteArray, 0, amountRead);
                amountRead = stream.read(byteArray);
            }
            stream.close();
            output.close();

            // Announce that the file now exists to the Android system
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destinationFile));
            UnityPlayer.currentActivity.sendBroadcast(intent);

            // Run the success callback
            this.CallBackToUnity(true);
        } catch (e : Exception) {
            // Either stream may still be null if its constructor threw, so only the streams that
            // were opened get closed.
            stream?.close();
            output?.close();
            this.CallBackToUnity(false);
            Log.e(_debugTag, e.stackTrace.toString());
            Log.e(_debugTag, e.message.toString());
            Log.e(_debugTag, e.cause.toString());
        }
    }
}
