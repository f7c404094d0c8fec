/*
 * Rounds the corners of bitmaps that Glide loads. transform passes each decoded bitmap to
 * roundBitmap, which paints it through a shader into a rounded rectangle of the same size, drawn
 * onto an ARGB_8888 bitmap taken from the pool or newly made. The corner radius is a static field
 * that each constructor sets, so all instances share one value.
 */
package cn.selrarel.music.song_sheet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornerTransform extends BitmapTransformation {
    /**
     * Static, so every instance and getId read the value the most recent constructor wrote.
     */
    private static float radius;

    public RoundedCornerTransform(Context context) {
        this(context, 4);
    }

    public RoundedCornerTransform(Context context, int radius) {
        super(context);
        // the passed value is ignored, a fixed corner radius is used
        RoundedCornerTransform.radius = 15.0f;
    }


    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        return roundBitmap(pool, bitmap);
    }

    /**
     * Returns null for a null source; the output always has the source's width and height, and on
     * a newly created bitmap the area outside the rounded rectangle stays transparent.
     */
    private static Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Appends the rounded radius to the class name, so with 15.0f the id ends in
        // RoundedCornerTransform15.
        return getClass().getName() + Math.round(radius);
    }
}
