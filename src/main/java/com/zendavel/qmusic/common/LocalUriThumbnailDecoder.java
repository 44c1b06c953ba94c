/*
 * Image decoder for local audio files. It first tries the library's standard decoding of the image
 * URI, and when that yields nothing it reads the cover art embedded in the audio file.
 * bitmapOverlay separately draws two bitmaps into one and scales the result to the requested
 * target size.
 */
package com.zendavel.qmusic.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;

public class LocalUriThumbnailDecoder extends BaseImageDecoder {

    private Context context;

    public LocalUriThumbnailDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }

    /**
     * Only this constructor sets context, which the embedded-art fallback in decode uses.
     */
    public LocalUriThumbnailDecoder(boolean loggingEnabled, Context context) {
        this(loggingEnabled);
        this.context = context;

    }

    @Override
    public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {

        String filename = decodingInfo.getImageUri();
        filename = filename.replace("file://", "");
        Bitmap bitmap = null;
        try {
            // Any failure of the standard decode is swallowed so the embedded-art path can still
            // run.
            bitmap = super.decode(decodingInfo);
        } catch (Exception e) {}

        if (bitmap == null) {
            // Get the embedded cover art
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                Uri u = Uri.fromFile(new QCL_File(context, filename));
                BitmapFactory.Options options = new BitmapFactory.Options();
                mediaMetadataRetriever.setDataSource(context, u);

                byte[] artwork = mediaMetadataRetriever.getEmbeddedPicture();
                if (artwork != null) {
                    bitmap = BitmapFactory.decodeByteArray(artwork, 0, artwork.length, options);
                }
            } catch (Exception ex) {
            } finally {
                // Released in finally, so the retriever is freed whether or not artwork was found.
                // Any error leaves bitmap null, and null is returned.
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    public static Bitmap bitmapOverlay(Bitmap foreground, Bitmap background, ImageDecodingInfo decodingInfo){


        try {
            // The canvas is sized to the foreground. The background is scaled to match and drawn
            // second, so it covers the foreground wherever it is opaque.
            Bitmap bmOverlay = Bitmap.createBitmap(foreground.getWidth(), foreground.getHeight(), foreground.getConfig());
            Bitmap resize_background = Bitmap.createScaledBitmap(background, foreground.getWidth(), foreground.getHeight(), false);
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(foreground, 0, 0, null);
            canvas.drawBitmap(resize_background, 0, 0, null);

            // createScaledBitmap returns the source itself when the sizes already match, so only a
            // new copy is recycled. Example: a 200x200 foreground with a 400x400 background yields
            // a 200x200 copy that is recycled after drawing.
            if (resize_background != background) {
                resize_background.recycle();
            }

            bmOverlay = Bitmap.createScaledBitmap(bmOverlay, decodingInfo.getTargetSize().getWidth(), decodingInfo.getTargetSize().getHeight(), false);
            return bmOverlay;
        }catch (Exception e){
            DebugLog.log(e);
        }


        // Reached only after an exception, which has been logged.
        return null;
    }
}
