/*
 * Downloads the bytes at a URL on an AsyncTask background thread and hands them to a Callback.
 * doInBackground reads the stream in chunks of up to 1024 bytes, trims each chunk to the count
 * read and appends it with merge. onPostExecute then reports the bytes, or "Corrupt data." when
 * there are none. The callback field is set to null after its first use, so a download exception,
 * which is reported from the background thread, is not followed by a second report in
 * onPostExecute.
 */
package com.jalberen.Services;

import android.os.AsyncTask;

import com.jalberen.Models.Callbacks.Callback;

import java.io.BufferedInputStream;
import java.net.URL;

public class NetworkService extends AsyncTask<String, Void, byte[]> {

    private Callback<byte[]> callback;

    public NetworkService(Callback<byte[]> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Concatenates the arrays in order. Example: [1,2] and [3] give size 3; the first is copied at
     * 0 and the second at destPos 2, giving [1,2,3].
     */
    public static final byte[] merge(final byte[]... arrays)
    {
        int size = 0;
        for (byte[] a: arrays)
            size += a.length;
        byte[] res = new byte[size];
        int destPos = 0;
        for (byte i = 0; i < arrays.length; i++)
        {
            if (i > 0) destPos += arrays[i-1].length;
            int length = arrays[i].length;
            System.arraycopy(arrays[i], 0, res, destPos, length);
        }
        return res;
    }

    /**
     * Copies the first count bytes, because read can fill less than the whole buffer; count must
     * not exceed arr.length.
     */
    public byte[] getArrayWithCount(int count, byte[] arr) {

        byte[] newArr = new byte[count];

        for (int i = 0; i < count; i++) {
            newArr[i] = arr[i];
        }

        return newArr;
    }

    @Override
    protected byte[] doInBackground(String... strings) {

        // Only the first argument is used, as the URL.
        String url = strings[0];

        byte[] fwBytes = null;

        try (BufferedInputStream b = new BufferedInputStream(new URL(url).openStream())) {

            byte[] bArr = new byte[0];
            byte[] buff = new byte[1024];

            int count = 0;

            // read returns -1 at end of stream; any other value is the number of bytes placed at
            // the start of buff.
            while ((count = b.read(buff, 0, 1024)) != -1) {

                // Each pass allocates a new array holding everything so far plus the new chunk;
                // for example, reads of 1024 and then 300 bytes leave bArr at 1324 bytes.
                bArr = merge(bArr, getArrayWithCount(count, buff));

            }

            fwBytes = bArr;

        } catch (Exception e) {

            if (callback != null) {
                // Reported on the background thread; clearing the callback makes onPostExecute
                // skip its "Corrupt data." report for the null result.
                callback.callback(String.format("Issue downloading firmware. %s", e.getLocalizedMessage()), null);
                callback = null;
            }

            e.printStackTrace();
        }

        return fwBytes;
    }

    @Override
    protected void onPostExecute(byte[] result) {

        // The result is null only after an exception; an empty download gives a zero-length array,
        // which is reported as success.
        if (result != null) {
            if (callback != null) {
                callback.callback(null, result);
                callback = null;
            }
        } else {

            if (callback != null) {
                callback.callback("Corrupt data.", null);
                callback = null;
            }
        }

    }
}
