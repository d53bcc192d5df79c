/*
 * Renders the source strings of HTML image tags into small bitmaps so numbered badges, boxed text
 * and two-row phonetic marks can sit inline in styled text. getDrawable picks a style from
 * keywords in the string: "circle" gives a filled disc with a number, "hollowCircle" an outlined
 * disc, "stroke" a rectangle outline with text, and anything else a two-row phonetic glyph built
 * from a comma-separated pair. Each branch draws onto a fresh ARGB_8888 bitmap and returns it as a
 * BitmapDrawable with explicit bounds, using colors and a typeface fixed at construction.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;

import java.util.regex.Pattern;

/**
 * Implements Html.ImageGetter, whose getDrawable receives each img tag's source string.
 */
public final class TextImageGetter implements Html.ImageGetter {

    public final Context context;
    public final Typeface typeface;
    /**
     * Color strings go through Color.parseColor, which throws IllegalArgumentException on text it
     * cannot read; an empty or null fillColor means white, an empty textColor a fixed default.
     */
    public final String fillColor, textColor;

    public TextImageGetter(Activity resources, String fillColor, String textColor, Typeface typeface) {
        this.context = resources;
        this.fillColor = fillColor;
        this.textColor = textColor;
        this.typeface = typeface;
    }

    @Override
    public Drawable getDrawable(String paramString) {
        Drawable localDrawable;
        if (TextUtils.isEmpty(paramString)) return null;
        //圆形
        if (paramString.contains("circle")) {
            // Removes escaped quotes and the keyword, leaving the number to draw; a remainder that
            // is not a plain integer makes Integer.parseInt below throw.
            paramString = paramString.replace("\\\"", "").replace("circle", "");
            Canvas localCanvas = new Canvas();
            Paint localPaint = new Paint();
            localCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            localPaint.setAntiAlias(true);
            int mWidth = DisplayUtil.dipToPixel(context, 12);
            mWidth += DisplayUtil.dipToPixelFloat(context, 0);
            // Forces an even width so radius is exactly half of it.
            if (mWidth % 2 != 0) {
                mWidth -= 1;
            }
            final int radius = mWidth / 2;
            // The disc spans 0 to mWidth inside a canvas 1.2 times as wide, and the bounds below
            // are 1.6 times, so the picture is shown scaled up. Example with mWidth 36: bitmap 43
            // by 43, bounds 57 by 57.
            Bitmap bitmap = Bitmap.createBitmap((int) (mWidth * 1.2), (int) (mWidth * 1.2), Bitmap.Config.ARGB_8888);
            localCanvas.setBitmap(bitmap);
            
            localPaint.setStyle(Paint.Style.FILL);
            localPaint.setColor((TextUtils.isEmpty(fillColor)) ? Color.WHITE : Color.parseColor(fillColor));
            localCanvas.drawCircle(radius, radius, radius, localPaint);
            localPaint.setColor((TextUtils.isEmpty(textColor)) ? Color.parseColor("#ff000000") : Color.parseColor(textColor));
            int paramX = 0;
            int paramY = 0;
            // The baseline is mWidth*30/40 with integer division, about three quarters down.
            // Example with mWidth 36: one digit starts at x 11 with y 1080/40 = 27; two digits
            // start at x 6, or 8 when the number ends in 1, with y 1044/40 = 26.
            if (Integer.parseInt(paramString) < 10) {
                
                paramX = 2 + mWidth / 4;
                paramY = mWidth * 30;
                localPaint.setTextSize(DisplayUtil.dipToPixel(context, 9) - 2);
            } else {
                paramX = mWidth / 6;
                if (Integer.parseInt(paramString) % 10 == 1) {
                    paramX += 2;
                }
                paramY = mWidth * 29;
                localPaint.setTextSize(DisplayUtil.dipToPixel(context, 8) - 2);
            }
            localCanvas.drawText(paramString, paramX, Float.valueOf(paramY / 40), localPaint);
            localCanvas.drawBitmap(bitmap, 0, 0, localPaint);
            localDrawable = new BitmapDrawable(bitmap);
            localDrawable.setBounds(0, 0, (int) (mWidth * 1.6), (int) (mWidth * 1.6));
            
            
        } else if (paramString.contains("hollowCircle")) {
            // Same layout as the filled disc, but outlined with a 2 px stroke in one fixed color
            // used for both ring and text, with text one size step smaller and bounds 1.4 times
            // the width.
            paramString = paramString.replace("\\\"", "").replace("hollowCircle", "");
            Canvas localCanvas = new Canvas();
            Paint localPaint = new Paint();
            localCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            localPaint.setAntiAlias(true);
            int mWidth = DisplayUtil.dipToPixel(context, 12);
            mWidth += DisplayUtil.dipToPixelFloat(context, 0);
            if (mWidth % 2 != 0) {
                mWidth -= 1;
            }
            final int radius = mWidth / 2;
            Bitmap bitmap = Bitmap.createBitmap((int) (mWidth * 1.2), (int) (mWidth * 1.2), Bitmap.Config.ARGB_8888);
            localCanvas.setBitmap(bitmap);
            
            localPaint.setStyle(Paint.Style.STROKE);
            localPaint.setStrokeWidth(2);
            localPaint.setColor(Color.parseColor("#6a6da9"));
            localCanvas.drawCircle(radius, radius, radius, localPaint);
            localPaint.setColor(Color.parseColor("#6a6da9"));
            
            int paramX = 0;
            int paramY = 0;
            if (Integer.parseInt(paramString) < 10) {
                
                paramX = 2 + mWidth / 4;
                paramY = mWidth * 30;
                localPaint.setTextSize(DisplayUtil.dipToPixel(context, 8) - 2);
            } else {
                paramX = mWidth / 6;
                if (Integer.parseInt(paramString) % 10 == 1) {
                    paramX += 2;
                }
                paramY = mWidth * 29;
                localPaint.setTextSize(DisplayUtil.dipToPixel(context, 7) - 2);
            }
            localCanvas.drawText(paramString, paramX, paramY / 40, localPaint);
            localCanvas.drawBitmap(bitmap, 0, -50, localPaint);
            localDrawable = new BitmapDrawable(bitmap);
            localDrawable.setBounds(0, 0, (int) (mWidth * 1.4), (int) (mWidth * 1.4));
            
            
        } else if (paramString.contains("stroke")){
            // Box text: the width base is 20 dip, and the bitmap is 1.2 times it wide and 1.5
            // times it tall.
            paramString = paramString.replace("\\\"", "").replace("stroke", "");
            Canvas localCanvas = new Canvas();
            Paint localPaint = new Paint();
            localCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            localPaint.setAntiAlias(true);
            int mWidth = DisplayUtil.dipToPixel(context, 20);
            mWidth += DisplayUtil.dipToPixelFloat(context, 0);
            if (mWidth % 2 != 0) {
                mWidth -= 1;
            }
            final int radius = mWidth / 2;
            Bitmap bitmap = Bitmap.createBitmap((int) (mWidth * 1.2), (int) (mWidth * 1.5), Bitmap.Config.ARGB_8888);
            localCanvas.setBitmap(bitmap);
            
            localPaint.setStyle(Paint.Style.STROKE);
            localPaint.setStrokeWidth(2);
            localPaint.setColor((TextUtils.isEmpty(fillColor)) ? Color.WHITE : Color.parseColor(fillColor));
            // The rectangle starts at (5,10) and ends at x 60 and y 75, or one pixel inside the
            // bitmap edge, whichever is smaller.
            localCanvas.drawRect(new Rect(5, 10, Math.min(60, bitmap.getWidth() - 1), Math.min(75, bitmap.getHeight() - 1)), localPaint);
            localCanvas.drawBitmap(bitmap, new Rect(200, 150, bitmap.getWidth(), bitmap.getHeight()), new Rect(200, 150, bitmap.getWidth(), bitmap.getHeight()), localPaint);
            localDrawable = new BitmapDrawable(bitmap);
            
            // This is the only branch that uses the typeface; the text gets its own paint in the
            // fill color at 16 dip and is drawn 10 px in and 25 px above the bottom, after the
            // drawable was already created over the same bitmap.
            Paint paint = new Paint();
            paint.setStrokeWidth(2); 
            paint.setStyle(Paint.Style.FILL); 
            paint.setColor((TextUtils.isEmpty(fillColor)) ? Color.WHITE : Color.parseColor(fillColor));
            paint.setTextSize(DisplayUtil.dipToPixel(context, 16));
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
            localCanvas.drawText(paramString, 10, bitmap.getHeight() - 25, paint);

            // Bounds are mWidth by 1.2 mWidth, smaller than the 1.2 by 1.5 bitmap, so the picture
            // is shown scaled down.
            localDrawable.setBounds(0, 0, mWidth, (int) (mWidth * 1.2));
        } else {
            //italic
            paramString = paramString.replace("<italic>", "");
            paramString = paramString.replace("</italic>", "");
            paramString = paramString.replace("<cite>", "");
            paramString = paramString.replace("</cite>", "");

            boolean animated = false;
            if (paramString.contains("underline")) {
                paramString = paramString.replace("<underline>", "").replace("</underline>", "");
                animated = true;
            }

             int  exponent_position = 0;
            // A leading [supFront] sets mode 1, which right-aligns each row as a whole string;
            // [supBack] sets 2, which draws the same as no prefix.
            if (paramString.startsWith("[supFront]")) {
            	paramString = paramString.replace("[supFront]", "");
            	exponent_position = 1;
            } else if(paramString.startsWith("[supBack]"))
            {
             	paramString = paramString.replace("[supBack]", "");
             	exponent_position = 2;
             }

            // String.split drops trailing empty strings, so "ab," yields one element and returns
            // null, while ",ab" yields two with an empty top row; the text "null" in either part
            // is removed.
            String[] arrayOfString = paramString.split(",");
            if (arrayOfString.length != 2) return null;//校验判断是否是2个元素

            String phoneticsTop = arrayOfString[0].replace("null", "");
            String phoneticsBottom = arrayOfString[1].replace("null", "");
            Canvas localCanvas = new Canvas();

            Paint localPaint = new Paint();
            Bitmap localBitmap = null;

            boolean mHasSymbol = false; //是否存在特殊符号

            int PitchWidth = 0;
            // Any character outside ASCII letters and digits in either row marks a symbol, which
            // widens the bitmap by half a cell.
            if (phoneticsTop.length() > 0 && !Pattern.compile("^[A-Za-z0-9]+$").matcher(phoneticsTop).find()) {
                mHasSymbol = true;
            }
            if (phoneticsBottom.length() > 0 && !Pattern.compile("^[A-Za-z0-9]+$").matcher(phoneticsBottom).find()) {
                mHasSymbol = true;
            }

            // 字符数取第一行音标和第二行音标中较大
            if (phoneticsTop.length() > phoneticsBottom.length()) {
                PitchWidth = phoneticsTop.length();
            } else {
                PitchWidth = phoneticsBottom.length();
            }

            // Each character gets a fixed cell of 6 dip, so the width is the longer row's length
            // times the cell. Example, if the cell is 18 px and the rows are "ab" and "c": 36 px
            // of cells, bitmap 37 wide without a symbol and 45 with one; bounds 36 or 45.
            int pitchMaxWith = DisplayUtil.dipToPixel(context, 6);
            int mHeight = DisplayUtil.dipToPixel(context, 14);
            int mPhoneticWith = PitchWidth * pitchMaxWith;
            
            mHeight += DisplayUtil.dipToPixelFloat(context, 3);
            // The top baseline sits 4 dip above the middle and the bottom baseline 4 dip above the
            // bottom edge; if mHeight is 51 and 4 dip is 12 px, they fall at 13 and 39.
            int firstLineBaselinePos = (mHeight / 2) - DisplayUtil.dipToPixel(context, 4);
            int nextLineBaslinePos = mHeight - DisplayUtil.dipToPixel(context, 4);
            
            // 有特殊符号时多留半个字符宽度
            localBitmap = Bitmap.createBitmap(mPhoneticWith + (mHasSymbol ? (int) (0.5 * pitchMaxWith) : 1),
                    mHeight, Bitmap.Config.ARGB_8888);

            localCanvas.setBitmap(localBitmap);
            localPaint.setAntiAlias(true);
            localCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            localPaint.setStyle(Paint.Style.FILL);
            localPaint.setColor((TextUtils.isEmpty(fillColor)) ? Color.WHITE : Color.parseColor(fillColor));

            float phonetitextsize = 8;

            // Text size is 8 sp converted to pixels and truncated to an int, independent of the
            // cell width.
            localPaint.setTextSize((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, phonetitextsize, context.getResources()
                            .getDisplayMetrics()));
            localPaint.setTypeface(Typeface.DEFAULT);
            if (animated) {
                localPaint.setUnderlineText(true);
            }

            //phoneticsTop
            if (!TextUtils.isEmpty(phoneticsTop)) {
                char[] topSplit = phoneticsTop.toCharArray();
                if(exponent_position == 1)
                	localCanvas.drawText(phoneticsTop, (PitchWidth - phoneticsTop.length()) * pitchMaxWith - 1, firstLineBaselinePos+3, localPaint);
                else{
                // Letters are drawn with a -0.1 skew and 2 px further left; other characters are
                // unskewed and, in the top row only, 3 px lower. Skew is set per character because
                // the same paint serves both rows.
                for(int i = 0;i < topSplit.length; ++i){
                    if(Pattern.compile("^[A-Za-z]+$").matcher(String.valueOf(topSplit[i])).find()){
                        localPaint.setTextSkewX(-0.1f);//negative for right skew
                        localCanvas.drawText(String.valueOf(topSplit[i]), i * pitchMaxWith - 2, firstLineBaselinePos, localPaint);
                    }else{
                        localPaint.setTextSkewX(0);
                        localCanvas.drawText(String.valueOf(topSplit[i]), i * pitchMaxWith, firstLineBaselinePos+3, localPaint);
                    }
                }
               }
            }

            //phoneticsBottom
            if (!TextUtils.isEmpty(phoneticsBottom)) {
                char[] topSplit = phoneticsBottom.toCharArray();
                // The bottom row follows the top row's rules, except that nothing in it gets the
                // extra 3 px drop.
                if(exponent_position == 1)
                	localCanvas.drawText(phoneticsBottom, (PitchWidth - phoneticsBottom.length()) * pitchMaxWith - 1, nextLineBaslinePos, localPaint);
                else
                {
                for(int i = 0;i < topSplit.length; ++i){
                    if(Pattern.compile("^[A-Za-z]+$").matcher(String.valueOf(topSplit[i])).find()){
                        localPaint.setTextSkewX(-0.1f);//negative for right skew
                        localCanvas.drawText(String.valueOf(topSplit[i]), i * pitchMaxWith - 2, nextLineBaslinePos, localPaint);
                    }else{
                        localPaint.setTextSkewX(0);
                        localCanvas.drawText(String.valueOf(topSplit[i]), i * pitchMaxWith, nextLineBaslinePos, localPaint);
                    }
                }
                }
            }
            localCanvas.drawBitmap(localBitmap, 0, 0, localPaint);
            localDrawable = new BitmapDrawable(localBitmap);
            // Bounds leave out the extra pixel the bitmap gets when there is no symbol, so the
            // image is drawn slightly narrowed.
            localDrawable.setBounds(0, 0, mPhoneticWith + (mHasSymbol ? (int) (0.5 * pitchMaxWith) : 0), mHeight);
        }
        return localDrawable;
    }

}
