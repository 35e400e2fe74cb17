/*
 * Center-crops a bitmap to the requested size and redraws it with rounded corners, as a Glide
 * bitmap transformation. transform crops through Glide's TransformationUtils, then roundBitmap
 * paints the cropped bitmap through a shader into a round rectangle of the same size, reusing an
 * ARGB_8888 bitmap from the pool when one is available.
 */
package com.beltabex.QRMasterBTSDK.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class GlideRoundTransform extends BitmapTransformation {

    /**
     * The corner radius of this instance.
     */
    private float radius = 0f;

    /**
     * Ignores the context and uses a 4 px corner radius.
     */
    public GlideRoundTransform(Context context) {
        this(4);
    }

    public GlideRoundTransform(int px) {
        radius = px;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundBitmap(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight));
    }

    private Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The output matches the cropped bitmap's size; a new bitmap is allocated only when the
        // pool returns null.
        Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        //绘制圆角矩形
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF =new RectF(0,0,bitmap.getWidth(),bitmap.getHeight());
        canvas.drawRoundRect(rectF,radius,radius,paint);

        return result;
    }

    public String getId() {
        // Joins the class name with the rounded radius, so a radius of 4.6 gives the suffix 5.
        return getClass().getName() + Math.round(radius);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

}
