/*
 * Verifies a file against an expected MD5 hash, either directly through the static helpers or on a
 * worker thread via run(), which reports the outcome through the supplied Message. checkMD5
 * extracts the expected hash and hands hashing to calculateMD5, treating any null result from it
 * as a mismatch.
 */
package ex.dev.tool.fotaupgradetool.util;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 implements Runnable {
    private final static String TAG = "MD5";
    private static final int BUFFER_SIZE = 8192;
    private String md5;
    private String filePath;
    private Message msg;

    public MD5(String md5, String filePath, Message msg) {
        this.md5 = md5;
        this.filePath = filePath;
        this.msg = msg;
    }

    /**
     * Sets arg1 to 1 on a match and 0 otherwise, then sends the message; it needs a target Handler
     * for sendToTarget to deliver it.
     */
    @Override
    public void run() {
        if (checkMD5(md5, new File(filePath))) {
            Log.d(TAG, "md5 passed!!!!");
            msg.arg1 = 1;
        } else {
            Log.e(TAG, "md5 failed.");
            msg.arg1 = 0;
        }
        msg.sendToTarget();
    }

    public static boolean checkMD5(String md5, File updateFile) {
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            return false;
        }
        // Only the first space-separated token is compared, so a value such as a hash followed by
        // a space and a file name still matches.
        String[] ret = md5.split(" ");
        String md5Str;
        if (ret != null && ret[0] != null) {
            md5Str = ret[0];
        } else {
            Log.e(TAG, "Invalid md5: " + md5);
            return false;
        }
        String calculatedDigest = calculateMD5(updateFile);
        if (calculatedDigest == null) {
            return false;
        }
        // Case-insensitive, so an expected hash written in upper-case hex is accepted.
        return calculatedDigest.equalsIgnoreCase(md5Str);
    }

    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            return null;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int read;
            // Reads in 8 KB chunks so large images are hashed without loading them into memory
            // whole.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            // BigInteger drops leading zeros, so a digest starting with byte 0x0a yields only 31
            // hex digits; %32s left-pads with spaces, which are then turned into zeros to restore
            // the full 32-character form.
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
