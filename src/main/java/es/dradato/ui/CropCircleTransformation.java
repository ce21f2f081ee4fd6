/*
 * Crops a bitmap to its centered square and paints it as an anti-aliased circle, as a Picasso
 * image transformation. transform makes a new ARGB bitmap whose side is the shorter source edge.
 * It shades a circle with the source through a shifted shader, then recycles the source. key gives
 * Picasso a fixed name for this transformation.
 */
package es.dradato.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CropCircleTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // The offsets center the square, e.g. a 300x200 source gives size 200, offsetX 50 and
        // offsetY 0.
        int offsetX = (source.getWidth() - size) / 2;
        int offsetY = (source.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (offsetX != 0 || offsetY != 0) {
            // Center the square crop on the source image
            Matrix matrix = new Matrix();
            matrix.setTranslate(-offsetX, -offsetY);
            shader.setLocalMatrix(matrix);
        }

        paint.setShader(shader);
        paint.setAntiAlias(true);
        float radius = size / 2.0F;
        canvas.drawCircle(radius, radius, radius, paint);
        // The source is recycled once it is drawn, so callers must not use it after transform
        // returns.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "CropCircleTransformation()";
    }
}
