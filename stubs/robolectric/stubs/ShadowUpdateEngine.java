/*
 * Stand-in for update_engine, the device daemon behind android.os.UpdateEngine, as a Robolectric
 * shadow (listed in robolectric.properties). It is no part of the app.
 */
package stubs;

import android.os.Handler;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * applyPayload reads the payload range of the package at the file URL on a worker thread,
 * reporting DOWNLOADING with the fraction read, then UPDATED_NEED_REBOOT and SUCCESS. A range that
 * can't be read ends in DOWNLOAD_TRANSFER_ERROR, a payload without the payload magic "CrAU" in
 * DOWNLOAD_PAYLOAD_VERIFICATION_ERROR, and cancel in USER_CANCELED.
 */
@Implements(value = UpdateEngine.class, isInAndroidSdk = false)
public class ShadowUpdateEngine {
    private static final byte[] PAYLOAD_MAGIC = "CrAU".getBytes(StandardCharsets.US_ASCII);
    private static final int USER_CANCELED = 48;
    private static final int CHUNK_SIZE = 4096;

    private UpdateEngineCallback mCallback;
    private Handler mHandler;
    private volatile boolean mCancelled;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        mCallback = callback;
        mHandler = handler;
        return true;
    }

    @Implementation
    protected boolean unbind() {
        mCallback = null;
        return true;
    }

    @Implementation
    protected void cancel() {
        mCancelled = true;
    }

    @Implementation
    protected void applyPayload(final String url, final long offset, final long size, String[] headerKeyValuePairs) {
        mCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = apply(url, offset, size);
                if (errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS) {
                    // This goes straight from DOWNLOADING to UPDATED_NEED_REBOOT, with none of the
                    // VERIFYING or FINALIZING statuses that update_engine reports.
                    status(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f);
                }
                complete(errorCode);
            }
        }, "update_engine").start();
    }

    private int apply(String url, long offset, long size) {
        // Only file URLs work here: an http URL makes new File throw IllegalArgumentException and
        // ends in DOWNLOAD_TRANSFER_ERROR, whereas update_engine can stream a payload over HTTP.
        try (RandomAccessFile payload = new RandomAccessFile(new File(URI.create(url)), "r")) {
            if (offset < 0 || size < PAYLOAD_MAGIC.length || offset + size > payload.length()) {
                return UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
            }
            payload.seek(offset);
            byte[] buffer = new byte[CHUNK_SIZE];
            long done = 0;
            while (done < size) {
                if (mCancelled) {
                    return USER_CANCELED;
                }
                int read = payload.read(buffer, 0, (int) Math.min(buffer.length, size - done));
                if (read < 0) {
                    return UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
                }
                if (done == 0 && !startsWithMagic(buffer, read)) {
                    return UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR;
                }
                done += read;
                status(UpdateEngine.UpdateStatusConstants.DOWNLOADING, (float) done / size);
            }
            return UpdateEngine.ErrorCodeConstants.SUCCESS;
        } catch (IOException | IllegalArgumentException e) {
            return UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
    }

    private static boolean startsWithMagic(byte[] buffer, int length) {
        if (length < PAYLOAD_MAGIC.length) {
            return false;
        }
        for (int i = 0; i < PAYLOAD_MAGIC.length; i++) {
            if (buffer[i] != PAYLOAD_MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    private void status(final int status, final float percent) {
        deliver(new Runnable() {
            @Override
            public void run() {
                UpdateEngineCallback callback = mCallback;
                if (callback != null) {
                    callback.onStatusUpdate(status, percent);
                }
            }
        });
    }

    private void complete(final int errorCode) {
        deliver(new Runnable() {
            @Override
            public void run() {
                UpdateEngineCallback callback = mCallback;
                if (callback != null) {
                    callback.onPayloadApplicationComplete(errorCode);
                }
            }
        });
    }

    private void deliver(Runnable runnable) {
        if (mHandler != null) {
            mHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
