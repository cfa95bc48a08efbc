/*
 * Moves pictures between a phone and a Wear device and keeps a small picture cache. Bitmaps become
 * PNG or JPEG bytes and back, and can be resized, rotated or decoded from a URI or a data-layer
 * Asset. To send, the code picks the first nearby node and writes the byte length as a 4-byte int
 * on one channel, then the PNG bytes on a second channel about a second later. On the receiving
 * side, the length channel must be read first, because its value has to be passed in again before
 * the image channel is read. The cache is a ring of slots in one SharedPreferences file, each slot
 * holding JSON-serialized bytes for a full picture and its preview, with a write pointer that
 * wraps at a configured maximum.
 */
package fr.braratec.pictureswatchface.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import fr.braratec.pictureswatchface.R;
import fr.braratec.pictureswatchface.utils.AsyncTaskExecutor;
import fr.braratec.pictureswatchface.utils.JsonSerializer;
import fr.braratec.pictureswatchface.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static helpers and no instance state; the shared state lives in SharedPreferences and
 * is guarded by the class lock.
 */
public class WearBitmapUtils {

    private static final String TAG = "WearBitmapUtils";

    // Compression parameters when bitmap is sent to Android Wear device as DataMap.
    private static final Bitmap.CompressFormat DATAMAP_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    /**
     * Used as the preferred config when an Asset stream is decoded in assetToBitmap.
     */
    private static final Bitmap.Config DATAMAP_COMPRESS_CONFIG = Bitmap.Config.RGB_565;
    private static final int DATAMAP_COMPRESS_QUALITY = 85;

    // Length of additional information of byte message.
    private static final int BITMAP_LENGTH_INFO_BYTES = Integer.SIZE / Byte.SIZE;

    // Time for the connection to be completed.
    private static final int BLOCKING_CONNECT_TIMEOUT_MS = 10000;

    // Delay between sending the bitmap length and sending the bitmap itself.
    private static final int DELAY_BEFORE_SENDING_BITMAP_MS = 1000;

    // Sources Paths for the channels.
    private static final String CHANNEL_API_PATH_IMAGE_LENGTH = "/image_length";
    /**
     * The receiver chooses between the length read and the image read by comparing the channel
     * path exactly with these two strings.
     */
    private static final String CHANNEL_API_PATH_IMAGE = "/image";

    // Cache parameters
    private static final String PRIVATE_PREFS = "PicturesWatchFaceCache";
    /**
     * Holds the cache count, which setNumberOfBitmapInCache sets to the slot just written and
     * stops changing once it equals the configured maximum.
     */
    private static final String PREF_BITMAP_NUMBER_CACHE = PRIVATE_PREFS + ".bitmap_number";

    /**
     * The ring slot the next CACHE save will use; it reads as 1 when absent, so slots run from 1
     * to the configured maximum.
     */
    private static final String PREF_NEXT_INDEX_TO_WRITE = PRIVATE_PREFS + ".next_index_to_write";
    /**
     * A full picture is stored under this prefix plus its slot number, with the value being the
     * JSON-serialized PNG bytes.
     */
    private static final String PREF_BITMAP_CACHE = PRIVATE_PREFS + ".bitmap_";
    /**
     * A preview is stored under this prefix plus the same slot number as its full picture.
     */
    private static final String PREF_BITMAP_PREVIEW_CACHE = PRIVATE_PREFS + ".bitmap_preview_";
    /**
     * The selected slot reads as 0 when absent, and CACHE slots start at 1, so that default
     * matches no saved picture.
     */
    private static final String PREF_BITMAP_INDEX_IN_USE = PRIVATE_PREFS + ".bitmap_index_in_use";

    /**
     * Selects which of the two keys for a slot is used: the full picture or its reduced preview.
     */
    public enum CacheFlag {
        CACHE,
        PREVIEW
    }

    /**
     * Receives the results of the asynchronous sends, receives and cache operations below, so a
     * single implementation can follow one transfer from start to end.
     */
    public interface BitmapReadyListener {

        /**
         * The percentage is computed as bytes read times 100 divided by the expected length, using
         * integer division.
         */
        void onBitmapIncoming(int percent);
        void onBitmapReady(Bitmap bitmap);
        /**
         * Carries the int decoded from the four length bytes; the caller must pass it to
         * retrieveBitmapFromChannel for the image channel.
         */
        void onBitmapLengthReady(int lengthOfBitmap);
        /**
         * Called on the sending side once the length channel opens; the image channel is not
         * reported here.
         */
        void onBitmapChannelOpened(Channel channel, int bitmapIndex);
        /**
         * For CACHE the index is the ring slot actually used, not the index the caller passed.
         */
        void onBitmapSavedInCache(@NonNull CacheFlag flag, int bitmapIndex);
        /**
         * The bitmap is null when the key is absent or the stored bytes do not decode.
         */
        void onCachedBitmapReady(Bitmap cachedBitmap, @NonNull CacheFlag flag, int bitmapIndex);
    }

    /**
     * Internal hand-off from retrieveBytes to the length or image handling; the bytes are null
     * when the read threw an IOException.
     */
    private interface BytesReadyListener {

        void onBytesReady(byte[] retrievedBytes);
    }

    /** Opens the image URI and decodes it with the given bitmap config. */
    public static Bitmap decodeUri(Context context, Uri selectedImage, int bitmapDesiredSize, Bitmap.Config config) throws FileNotFoundException {

        // Decode the image from the image selection.
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        Rect rect = new Rect(0,0, bitmapDesiredSize, bitmapDesiredSize);

        // The requested config is applied to the decoded pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config ;
        options.inJustDecodeBounds = false;
        try {
            // decodeStream returns null when the stream cannot be decoded as an image.
            return BitmapFactory.decodeStream(imageStream, rect, options);
        } finally {
            // Closing in finally releases the content stream even when decoding throws.
            try {
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (IOException e) {
                Logger.w(TAG, "decodeUri : could not close the image stream : " + e.getMessage());
            }
        }
    }

    /**
     * Compressing a converted mutable copy leaves the caller's bitmap untouched; an RGB_565 config
     * drops any alpha before compression.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, Bitmap.Config config, Bitmap.CompressFormat compressFormat, int compressQuality) {

        Bitmap tempCompressBitmap = bitmap.copy(config, true);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        tempCompressBitmap.compress(compressFormat, compressQuality, blob);

        return blob.toByteArray();
    }

    /**
     * The ARGB_8888 copy keeps alpha, which matters for the PNG output used when sending and
     * caching.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int compressQuality) {

        Bitmap tempCompressBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        tempCompressBitmap.compress(compressFormat, compressQuality, blob);

        return blob.toByteArray();
    }

    /**
     * Reverses bitmapToByteArray; the result is null for bytes that BitmapFactory cannot decode.
     */
    public static Bitmap bytesToBitmap(byte[] bytes) {

        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(bytes);
        return BitmapFactory.decodeStream(arrayInputStream);
    }

    /**
     * Connects and opens the asset in the background, because both calls block, then decodes on
     * the AsyncTask result thread and always calls onBitmapReady. If the connection fails or the
     * asset is unknown, the stream is null, decodeStream returns null for a null stream, and the
     * listener receives null.
     */
    public static void assetToBitmap(final GoogleApiClient googleApiClient, @NonNull Asset asset, final int bitmapDesiredSize, final BitmapReadyListener listener) {

        AsyncTaskExecutor.executeConcurrently(new AsyncTask<Asset, Void, InputStream>() {

            @Override
            protected InputStream doInBackground(Asset... params) {

                // Waits up to 10 seconds for the client to connect; without a connection no asset
                // can be fetched.
                ConnectionResult result = googleApiClient.blockingConnect(BLOCKING_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (!result.isSuccess()) {
                    return null;
                }

                // await blocks this background thread until the asset file descriptor is resolved.
                InputStream inputStream = Wearable.DataApi.getFdForAsset(googleApiClient, params[0]).await().getInputStream();

                if (inputStream == null) {
                    Logger.w(TAG, "Requested an unknown Asset.");
                    return null;
                }
                return inputStream;
            }

            @Override
            protected void onPostExecute(InputStream inputStream) {
                super.onPostExecute(inputStream);

                // The rect goes to decodeStream together with the options below, as in decodeUri.
                Rect rect = new Rect(0,0, bitmapDesiredSize, bitmapDesiredSize);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = DATAMAP_COMPRESS_CONFIG;

                // The listener is called before the stream is closed, so decoding has finished
                // reading by the time it closes.
                listener.onBitmapReady(BitmapFactory.decodeStream(inputStream, rect, options));
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Logger.w(TAG, "assetToBitmap : could not close the asset stream : " + e.getMessage());
                }
            }
        }, new Asset[]{asset});
    }

    /**
     * Scales width and height independently to size by size, so the aspect ratio is not kept. For
     * example, 400×200 with size 100 gives scales 0.25 and 0.5, and the result is 100×100. The
     * method returns the uncompressed resized bitmap.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int size, Bitmap.CompressFormat compressFormat, int compressQuality) {

        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();

        // Calculates the resize ratio.
        float newRatioForWidth = ((float) size) / originWidth;
        float newRatioForHeight = ((float) size) / originHeight;

        // Calls for creating resized bitmap.
        Matrix matrix = new Matrix();
        matrix.postScale(newRatioForWidth, newRatioForHeight);
        // filter is false, so pixels are sampled without bilinear smoothing.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, originWidth, originHeight, matrix, false);

        // Compress the selected image.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resizedBitmap.compress(compressFormat, compressQuality, stream);

        return resizedBitmap;
    }

    /**
     * createBitmap sizes the output to the rotated bounds, so rotating a 400×200 bitmap by 90
     * degrees gives 200×400; filter true smooths non-right angles.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotation){

        // create a matrix oject.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        // create a new bitmap from the original using the matrix to transform the result.
        return Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Sends to the first nearby connected node only. The length and the image travel on two
     * independent channels with no acknowledgement between them, and the receiver expects the
     * length first. The one-second delay before the image channel opens is what spaces the two
     * transfers apart. Failures to open a channel or stream end quietly, without telling the
     * listener.
     */
    public static void sendBitmapToNodes(final GoogleApiClient googleApiClient, final Bitmap bitmap, final int bitmapIndex, final BitmapReadyListener listener) {

        PendingResult<NodeApi.GetConnectedNodesResult> pendingResult = Wearable.NodeApi.getConnectedNodes(googleApiClient);
        pendingResult.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {

            @Override
            public void onResult(@NonNull NodeApi.GetConnectedNodesResult getConnectedNodesResult) {

                // The handler binds to the looper of the thread running this callback, and that
                // thread later runs the delayed image send.
                final Handler handler = new Handler();

                List<Node> connectedNodes = getConnectedNodesResult.getNodes();
                for (final Node node : connectedNodes) {

                    Logger.vv(TAG, "-> node : " + node);

                    // Nodes that are connected only indirectly are skipped; the loop stops at the
                    // first nearby one.
                    if (node.isNearby()) {

                        // Get the bitmap as bytes.
                        final byte[] bitmapBytes = bitmapToByteArray(bitmap,
                                Bitmap.CompressFormat.PNG,
                                100); // NOTE : For PNG, compression-quality is ignored (always 100).

                        Logger.v(TAG, "sendBitmapToNodes.send length");

                        // Create a channel with a path to add an additional information about the bitmap which is going to be sent.
                        Wearable.ChannelApi.openChannel(googleApiClient, node.getId(), CHANNEL_API_PATH_IMAGE_LENGTH).setResultCallback(new ResultCallback<ChannelApi.OpenChannelResult>() {

                            @Override
                            public void onResult(@NonNull ChannelApi.OpenChannelResult openChannelResult) {

                                final Channel channel = openChannelResult.getChannel();
                                // No channel could be opened (the node went away): nothing is sent.
                                if (!openChannelResult.getStatus().isSuccess() || channel == null) {
                                    return;
                                }

                                // Lets the caller keep hold of the length channel; the image
                                // channel opened later is not reported.
                                listener.onBitmapChannelOpened(channel, bitmapIndex);

                                // Send the length of bitmap.
                                channel.getOutputStream(googleApiClient).setResultCallback(new ResultCallback<Channel.GetOutputStreamResult>() {

                                    @Override
                                    public void onResult(@NonNull Channel.GetOutputStreamResult getOutputStreamResult) {

                                        // Without a stream the channel is only closed.
                                        if (!getOutputStreamResult.getStatus().isSuccess() || getOutputStreamResult.getOutputStream() == null) {
                                            channel.close(googleApiClient);
                                            return;
                                        }
                                        // BITMAP_LENGTH_INFO_BYTES is 32 / 8 = 4, which is exactly
                                        // the size of putInt.
                                        ByteBuffer b = ByteBuffer.allocate(BITMAP_LENGTH_INFO_BYTES);
                                        // ByteBuffer is big-endian by default, so a length of
                                        // 150000 (0x249F0) is written as the bytes 00 02 49 F0,
                                        // which the receiver reads back with getInt.
                                        b.putInt(bitmapBytes.length);

                                        OutputStream outputStream = getOutputStreamResult.getOutputStream();
                                        // sendBytes closes both the stream and this channel once
                                        // the write ends, whether or not it succeeds.
                                        sendBytes(b.array(), outputStream, channel, googleApiClient);
                                    }
                                });
                            }
                        });

                        // Send the bitmap.
                        handler.postDelayed(new Runnable() {

                            // Runs about DELAY_BEFORE_SENDING_BITMAP_MS after the length channel
                            // was requested, whether or not that request succeeded.
                            @Override
                            public void run() {

                                Logger.v(TAG, "sendBitmapToNodes.send bitmap as bytes");
                                // Create a channel with a path to send the bitmap.
                                Wearable.ChannelApi.openChannel(googleApiClient, node.getId(), CHANNEL_API_PATH_IMAGE).setResultCallback(new ResultCallback<ChannelApi.OpenChannelResult>() {

                                    @Override
                                    public void onResult(@NonNull ChannelApi.OpenChannelResult openChannelResult) {

                                        final Channel channel = openChannelResult.getChannel();

                                        Logger.vv(TAG, "-> channel : " + channel);
                                        // If this channel fails, the receiver may already hold the
                                        // length but never gets an image channel.
                                        if (!openChannelResult.getStatus().isSuccess() || channel == null) {
                                            return;
                                        }

                                        // Send the bitmap.
                                        channel.getOutputStream(googleApiClient).setResultCallback(new ResultCallback<Channel.GetOutputStreamResult>() {

                                            @Override
                                            public void onResult(@NonNull Channel.GetOutputStreamResult getOutputStreamResult) {

                                                if (!getOutputStreamResult.getStatus().isSuccess() || getOutputStreamResult.getOutputStream() == null) {
                                                    channel.close(googleApiClient);
                                                    return;
                                                }
                                                OutputStream outputStream = getOutputStreamResult.getOutputStream();
                                                // bitmapBytes is the same array whose length went
                                                // out on the first channel, so the announced size
                                                // matches.
                                                sendBytes(bitmapBytes, outputStream, channel, googleApiClient);

                                            }
                                        });
                                    }
                                });
                            }
                        }, DELAY_BEFORE_SENDING_BITMAP_MS);

                        // Only one node is served even when several are nearby.
                        break;
                    }
                }
            }
        });
    }

    /**
     * Writes the whole array in the background, then closes the stream and finally the channel in
     * nested finally blocks. The channel is closed even when the write or the stream close throws,
     * and errors are only logged.
     */
    private static void sendBytes (final byte[] bytes, OutputStream outputStream, final Channel channel, final GoogleApiClient googleApiClient) {

        AsyncTaskExecutor.executeConcurrently(new AsyncTask<OutputStream, Void, Void>() {

            @Override
            protected Void doInBackground(OutputStream... params) {

                try {
                    params[0].write(bytes);
                    Logger.d(TAG, "sendBytes : message sent : " + bytes.length + " bytes");

                } catch (IOException e) {
                    Logger.w(TAG, "sendBytes : could not send message to given node.\nNode ID: " + channel.getNodeId() + "\nPath: " + channel.getPath() +
                            "\nError message: " + e.getMessage() + "\nError cause: " + e.getCause());

                } finally {

                    try {
                        if (params[0] != null) {
                            params[0].close();
                        }

                    } catch (IOException e) {
                        Logger.w(TAG, "sendBytes : could not close Output Stream to given node.\nNode ID: " + channel.getNodeId() + "\nPath: " + channel.getPath() +
                                "\nError message: " + e.getMessage() + "\nError cause: " + e.getCause());

                    } finally {
                        channel.close(googleApiClient);
                    }
                }
                return null;
            }

        }, new OutputStream[]{outputStream});
    }

    /**
     * Dispatches on the channel path. On the length channel, bitmapLength is ignored and the
     * decoded length goes to onBitmapLengthReady. On the image channel, the length from that
     * earlier step must be passed in and must be positive. Any other path, or a length of zero or
     * less, is ignored without a callback.
     */
    public static void retrieveBitmapFromChannel(final GoogleApiClient googleApiClient, final Channel channel, final int bitmapLength, final BitmapReadyListener listener) {

        if (channel.getPath().equals(CHANNEL_API_PATH_IMAGE_LENGTH)) {

            Logger.v(TAG, "retrieveBitmapFromChannel : try to retrieve image length");

            channel.getInputStream(googleApiClient).setResultCallback(new ResultCallback<Channel.GetInputStreamResult>() {

                @Override
                public void onResult(@NonNull Channel.GetInputStreamResult getInputStreamResult) {

                    InputStream inputStream = getInputStreamResult.getInputStream();

                    // Reads exactly four bytes, with no progress reports, since the size is fixed.
                    retrieveBytes(inputStream, BITMAP_LENGTH_INFO_BYTES, channel, false, new BytesReadyListener() {

                        @Override
                        public void onBytesReady(byte[] retrievedBytes) {

                            // Needs the 4 length bytes written by the sender: a failed or shorter
                            // read announces no length.
                            if (retrievedBytes == null || retrievedBytes.length < BITMAP_LENGTH_INFO_BYTES) {
                                return;
                            }
                            // Only the first four bytes are decoded.
                            ByteBuffer b = ByteBuffer.wrap(retrievedBytes);
                            int bitmapLength = b.getInt();

                            Logger.vvv(TAG, "retrieveBitmapFromChannel : bitmap length ready : " + bitmapLength + " bytes");
                            listener.onBitmapLengthReady(bitmapLength);
                        }

                    }, listener);
                }
            });

        } else if (channel.getPath().equals(CHANNEL_API_PATH_IMAGE) && bitmapLength > 0) {

            Logger.d(TAG, "retrieveBitmapFromChannel : try to retrieve image");

            channel.getInputStream(googleApiClient).setResultCallback(new ResultCallback<Channel.GetInputStreamResult>() {

                @Override
                public void onResult(@NonNull Channel.GetInputStreamResult getInputStreamResult) {

                    InputStream inputStream = getInputStreamResult.getInputStream();

                    // Progress is reported for the image because its size is known from the length
                    // channel.
                    retrieveBytes(inputStream, bitmapLength, channel, true, new BytesReadyListener() {

                        @Override
                        public void onBytesReady(byte[] retrievedBytes) {

                            // A failed read gives no bytes, which is reported as a missing bitmap.
                            Bitmap bitmap = (retrievedBytes != null) ? bytesToBitmap(retrievedBytes) : null;

                            Logger.vvv(TAG, "retrieveBitmapFromChannel : bitmap ready : " + bitmap);
                            listener.onBitmapReady(bitmap);
                        }

                    }, listener);
                }
            });
        }
    }

    /**
     * Reads up to length bytes in the background, using chunks of at most 8192 bytes and never
     * more than what remains. An end of stream stops the loop early, so the result can be shorter
     * than length; an IOException gives null. For length 20000, the reads are capped at 8192, 8192
     * and 3616 bytes, and progress reports 40, 81 and 100 percent.
     */
    private static void retrieveBytes(final InputStream inputStream, final int length, final Channel channel, final boolean informProgress, final BytesReadyListener listener, final BitmapReadyListener callerListener) {

        AsyncTaskExecutor.executeConcurrently(new AsyncTask<InputStream, Integer, byte[]>() {

            @Override
            protected byte[] doInBackground(InputStream... params) {

                byte[] readBytes = null;

                try {
                    // The minimum of 1 keeps the buffer non-empty when length is 0 or negative;
                    // the loop then does not run and the result is an empty array.
                    byte[] buffer = new byte[Math.max(1, Math.min(length, 8192))];
                    int currentLength = 0;

                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    while (currentLength < length) {
                        // Capping the read at the remaining count leaves any later bytes unread in
                        // the stream.
                        int bytesRead = params[0].read(buffer, 0, Math.min(buffer.length, length - currentLength));
                        if (bytesRead == -1) {
                            break;
                        }
                        output.write(buffer, 0, bytesRead);

                        currentLength = currentLength + bytesRead;
                        if (informProgress) {
                            this.publishProgress(currentLength, length);
                        }
                    }
                    // Reached only when no read threw, so a partial result still returns its bytes
                    // rather than null.
                    readBytes = output.toByteArray();

                } catch (IOException e) {
                    Logger.w(TAG, "retrieveBytes : could not read message to given node.\nNode ID: " + channel.getNodeId() + "\nPath: " + channel.getPath() +
                            "\nError message: " + e.getMessage() + "\nError cause: " + e.getCause());

                } finally {
                    try {
                        // The stream is closed here, inside the task, so the callers never close
                        // it themselves.
                        if (inputStream != null) {
                            inputStream.close();
                        }

                    } catch (IOException e) {
                        Logger.w(TAG, "retrieveBytes : setResultCallback.could not close buffered reader.\nNode ID: " + channel.getNodeId() + "\nPath: " + channel.getPath() +
                                "\nError message: " + e.getMessage() + "\nError cause: " + e.getCause());
                    }
                }

                return readBytes;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                // Guards against a zero length, which would otherwise divide by zero.
                if (values.length >= 2 && values[1] > 0) {
                    int value = ((values[0] * 100) / values[1]);
                    Logger.vv(TAG, "retrieveBytes.onProgressUpdate : " + value + "%");

                    callerListener.onBitmapIncoming(value);
                }
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                super.onPostExecute(bytes);

                Logger.v(TAG, "retrieveBytes : received the following message length : " + ((bytes != null) ? bytes.length : "null"));
                // Runs on the AsyncTask result thread, where the length or image handling and the
                // listener calls happen.
                listener.onBytesReady(bytes);
            }

        }, new InputStream[]{inputStream});
    }

    /**
     * In asynchronous mode the method returns null at once and reports through
     * onCachedBitmapReady; otherwise it returns the bitmap directly. The class lock is held only
     * while the task is scheduled, and the background lookup takes the lock again through the
     * private overload.
     */
    public static synchronized Bitmap getBitmapInCache(final Context context, @NonNull final CacheFlag flag, final int bitmapIndex, boolean asynchronous, final BitmapReadyListener listener) {

        if (asynchronous) {

            AsyncTaskExecutor.executeConcurrently(new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {

                    return getBitmapInCache(context, flag, bitmapIndex);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {

                    listener.onCachedBitmapReady(bitmap, flag, bitmapIndex);
                }

            }, (Void[]) null);
            return null;

        } else {
            return getBitmapInCache(context, flag, bitmapIndex);
        }
    }

    /**
     * Builds the key from the flag and slot, then deserializes and decodes the stored bytes; a
     * missing key or bytes that fail to deserialize give null.
     */
    private static synchronized Bitmap getBitmapInCache(Context context, @NonNull CacheFlag flag, int bitmapIndex) {

        Logger.v(TAG, "getBitmapInCache.cacheFlag = " + flag.name() + ", cacheIndex = " + bitmapIndex);

        // Get the context and a shared preferences pointer instance.
        SharedPreferences sharedPref = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);

        String requestedTag = "";
        switch (flag) {

            case CACHE:
                requestedTag = PREF_BITMAP_CACHE + bitmapIndex;
                break;

            case PREVIEW:
                requestedTag = PREF_BITMAP_PREVIEW_CACHE + bitmapIndex;
                break;
        }

        Logger.v(TAG, "getBitmapInCache.requested tag is : " + requestedTag);

        // getString returns the null default for a slot never written, which then ends the lookup.
        String json = sharedPref.getString(requestedTag, null);

        if (json == null) return null;
        else {

            byte[] bitmapBytes = JsonSerializer.deserialize(json, byte[].class);
            return (bitmapBytes != null) ? bytesToBitmap(bitmapBytes) : null;
        }
    }

    /**
     * For CACHE, bitmapIndex is ignored and the slot comes from the next-index pointer. A PREVIEW
     * copy is saved at the same slot through a nested call, so the listener gets
     * onBitmapSavedInCache twice, once per flag, with no fixed order between them. The class lock
     * is held while the task is scheduled, and in doInBackground while a CACHE save takes its slot.
     */
    public static synchronized void saveBitmapInCache(final Context context, final Bitmap bitmap, @NonNull final CacheFlag flag, final int bitmapIndex, final BitmapReadyListener listener) {

        Logger.v(TAG, "saveBitmapInCache.cacheFlag = " + flag.name());

        AsyncTaskExecutor.executeConcurrently(new AsyncTask<Bitmap, Void, Integer>() {

            @Override
            protected Integer doInBackground(Bitmap[] params) {

                // Get the context and a shared preferences pointer instance.
                SharedPreferences sharedPref = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                String currentTag = "";
                // Starts at 0 and is replaced by one of the branches below.
                int savedIndex = 0;

                switch (flag) {

                    case CACHE:

                      // The slot is read and the pointer advanced under the class lock, so that
                      // two saves running side by side take two slots.
                      synchronized (WearBitmapUtils.class) {
                        // Get the index where to write bitmap.
                        savedIndex = getNextBitmapIndexToWrite(context);
                        currentTag = PREF_BITMAP_CACHE + savedIndex;

                        // Save a low resolution preview bitmap in cache.
                        int previewBitmapSize = context.getResources().getInteger(R.integer.config_preview_picture_size);
                        // The nested call schedules a separate task that takes the PREVIEW branch
                        // at savedIndex with the resized bitmap, which is then stored as PNG by
                        // the common step below.
                        saveBitmapInCache(context, resizeBitmap(bitmap, previewBitmapSize, Bitmap.CompressFormat.JPEG, 50), CacheFlag.PREVIEW, savedIndex, listener);

                        // Increase and save the number of bitmap stored.
                        setNumberOfBitmapInCache(context, savedIndex);
                        // The count has just been set to the slot number and is held once it
                        // equals the maximum. With a maximum of 5, saves use slots 1 to 5 and the
                        // count rises 1 to 5; the pointer then wraps to 1 and the count stays at
                        // 5.
                        setNextBitmapIndexToWrite(context);
                      }
                        break;

                    case PREVIEW:
                        // The caller's index is used as is, so a preview lands under whatever slot
                        // it is given.
                        savedIndex = bitmapIndex;
                        currentTag = PREF_BITMAP_PREVIEW_CACHE + bitmapIndex;
                        break;
                }

                // Save in cache.
                byte[] bitmapBytes = bitmapToByteArray(params[0], Bitmap.CompressFormat.PNG, 100); // NOTE : For PNG, compression-quality is ignored (always 100).
                String json = JsonSerializer.serialize(bitmapBytes);
                editor.putString(currentTag, json);
                // commit writes synchronously, which is acceptable here because this runs on a
                // background thread.
                editor.commit();

                Logger.v(TAG, "saveBitmapInCache.cacheFlag = " + flag.name() + " commited as " + currentTag);

                return savedIndex;
            }

            @Override
            protected void onPostExecute(Integer bitmapIndex) {
                super.onPostExecute(bitmapIndex);

                // A null listener is allowed, and the nested preview save passes the same one
                // along.
                if (listener != null) {
                    listener.onBitmapSavedInCache(flag, bitmapIndex);
                }
            }

        }, new Bitmap[]{bitmap});
    }

    /**
     * Defaults to 1, so the first save ever made goes to slot 1.
     */
    public static int getNextBitmapIndexToWrite(Context context) {

        Logger.v(TAG, "getNextBitmapIndexToWrite");
        SharedPreferences sharedPref = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
        return sharedPref.getInt(PREF_NEXT_INDEX_TO_WRITE, 1);
    }

    /**
     * Not synchronized itself; saveBitmapInCache calls it inside the class lock, together with the
     * matching read of the pointer.
     */
    private static void setNextBitmapIndexToWrite(Context context) {

        int currentValueToWrite = getNextBitmapIndexToWrite(context);
        int newIndex = currentValueToWrite + 1;

        int maxPictureAmountInCache = context.getResources().getInteger(R.integer.config_max_pictures_in_cache);

        // We reset to 1 for the next write if the max length has been reached.
        if (newIndex > maxPictureAmountInCache) newIndex = 1;

        // Save in cache.
        SharedPreferences sharedPref = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_NEXT_INDEX_TO_WRITE, newIndex);
        editor.commit();

        Logger.v(TAG, "setNextBitmapIndexToWrite : " + newIndex);
    }

    public static synchronized int getNumberOfBitmapInCache(Context context) {

        Logger.v(TAG, "getNumberOfBitmapInCache");
        SharedPreferences sharedPref = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
        // Defaults to 0 before any picture has been cached.
        return sharedPref.getInt(PREF_BITMAP_NUMBER_CACHE, 0);
    }

    /**
     * Once the stored count equals the maximum, it is never rewritten, even when a later save
     * wraps to a lower slot.
     */
    private static synchronized void setNumberOfBitmapInCache(Context context, int bitmapNumber) {

        int maxPictureAmountInCache = context.getResources().getInteger(R.integer.config_max_pictures_in_cache);

        // Protect the number of bitmap stored in cache not to exceed the max length.
        int currentLength = WearBitmapUtils.getNumberOfBitmapInCache(context);
        if (currentLength == maxPictureAmountInCache) {
            Logger.vv(TAG, "setNumberOfBitmapInCache.max reached in cache");
        } else {
            Logger.vv(TAG, "setNumberOfBitmapInCache.number = " + bitmapNumber);

            // Save in SharedPreferences.
            SharedPreferences sharedPref = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PREF_BITMAP_NUMBER_CACHE, bitmapNumber);
            editor.commit();
        }
    }

    /**
     * Records which slot is selected, for getBitmapIndexInUse to read back.
     */
    public static synchronized void setBitmapIndexInUse(Context context, int bitmapIndex) {

        Logger.vv(TAG, "setBitmapIndexInUse.index = " + bitmapIndex);

        // Save in SharedPreferences.
        SharedPreferences sharedPref = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_BITMAP_INDEX_IN_USE, bitmapIndex);
        editor.commit();
    }

    public static synchronized int getBitmapIndexInUse(Context context) {

        Logger.v(TAG, "getBitmapIndexInUse");

        SharedPreferences sharedPref = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
        return sharedPref.getInt(PREF_BITMAP_INDEX_IN_USE, 0);
    }

    /**
     * Checks only that a key exists for the slot, not that its stored bytes still decode into a
     * bitmap.
     */
    public static synchronized boolean hasBitmapInCache(Context context, CacheFlag flag, int bitmapIndex) {

        Logger.v(TAG, "hasBitmapInCache");

        // Get the context and a shared preferences pointer instance.
        SharedPreferences sharedPref = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);

        String requestedTag = "";
        switch (flag) {

            case CACHE:
                requestedTag = PREF_BITMAP_CACHE + bitmapIndex;
                break;

            case PREVIEW:
                requestedTag = PREF_BITMAP_PREVIEW_CACHE + bitmapIndex;
                break;
        }

        return sharedPref.contains(requestedTag);
    }
}
