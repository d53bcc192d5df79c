/*
 * Static bitmap helpers for a reader app. They render wrapped text into bitmaps and decode images
 * from files, assets, class-path raw resources and URLs with downscaling. They reshape bitmaps
 * (rounded, circular, scaled), compress them to JPEG or PNG files or byte arrays, and compose
 * book-cover backgrounds from a color or an image plus nine-patch page edges and a spine. Decoding
 * follows one two-pass pattern: a bounds-only decode feeds calculateInSampleSize, then the source
 * is reopened for the real decode. VolleyLoader supplies drawable resources and caches cover
 * bitmaps under the FORMAT_*_BG_KEY keys or a destination path. Many helpers catch Throwable,
 * request garbage collection and return null or an empty string, so callers must check results.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.Platform.Share.ShareLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.read.edu.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import app.core.StringUtil;

public class BitmapUtil {
	public static final String RES_RAW_PREFIX  = "/res/raw/";
	public static final String ASSETS_PREFIX = "/assets/";
	private static final int	MAX_DECODE_PIXELS = 1280 * 2160;
	/**
	 * Cover styles read by createCoverBackground and createPathBackground; STYLE_NONE, or any
	 * value other than the three below, draws only the base fill with no page-edge or spine
	 * overlay.
	 */
	public static final int STYLE_NONE = 0;
	public static final int STYLE_LEFT_SIDE = 1;
	public static final int STYLE_RIGHT_SPINE = 2;
	public static final int STYLE_BOTH_SIDES = 3;
	/**
	 * The path key joins the cover path with its file modification time, so a rewritten file gets
	 * a new key; the color key uses the ARGB int, e.g. color -1 at 300x400 style 2 gives
	 * BG_GL_C-1_W300_H400_S2.
	 */
	public static final String FORMAT_PATH_BG_KEY = "BG_GL_P%s_W%d_H%d_S%d";
	public static final String FORMAT_COLOR_BG_KEY = "BG_GL_C%d_W%d_H%d_S%d";
	/**
	 * As an ARGB int, the -1 background is opaque white; the -1 line limit leaves the count
	 * uncapped, since drawWrappedText only caps positive limits.
	 */
	public static final Bitmap createDefaultTextBitmap( String str, int width )
	{
		TextPaint textPainter = new TextPaint( Paint.ANTI_ALIAS_FLAG );
		textPainter.setColor( Color.BLACK );
		textPainter.setTextSize( 18 );
		textPainter.setTextAlign( Align.LEFT );
		textPainter.setAntiAlias( true );
		return drawWrappedText( str, textPainter, -1, -1, width );
	}

	/**
	 * @param bkColor 背景色
	 * @param textColor 文本颜色
	 * @param textSize 文本大小
	 * @param maxLineCount  最大行数
	 */
	public static final Bitmap createTextBitmap(String str, int bkColor, int textColor, int textSize, int maxLineCount, int width)
	{
		TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPainter.setColor(textColor);
		textPainter.setTextSize(textSize);
		textPainter.setTextAlign(Align.LEFT);
		textPainter.setAntiAlias(true);
		return drawWrappedText(str, textPainter, bkColor, maxLineCount, width);
	}
	
	/**
	 * Returns null for a null paint, empty text or zero wrapped lines. Text wraps to the width
	 * minus a 10dp padding on each side, and lines past a positive maxLineCount are dropped.
	 */
	public static final Bitmap drawWrappedText( String str, TextPaint textPainter, int bkColor, int maxLineCount,  int width)
	{
		if( textPainter == null || StringUtil.isEmpty( str ) )
			return null;
		int padding = Util.dipToPixel( APP.getAppContext(), 10 );
		int lineHeight = 0;
		int y = padding;
		ArrayList<String> texts = StringUtil.wrapText( textPainter, str, width - (padding << 1) );
		int lineCount = (texts == null ? 0 : texts.size() );
		if( maxLineCount > 0 )
		{
			lineCount = maxLineCount > lineCount ? lineCount : maxLineCount;
		}
		if( lineCount == 0 )
			return null;
		Paint.FontMetricsInt itemFontMetrics = textPainter.getFontMetricsInt();
		lineHeight = itemFontMetrics.bottom - itemFontMetrics.top + 10;
		// Each line is font bottom - top + 10 pixels tall, e.g. 3 lines of 34 pixels with a
		// 20-pixel padding (10dp at density 2) give 3*34 + 40 = 142 pixels.
		int height = lineCount * lineHeight + (padding << 1);
		Bitmap buf = Bitmap.createBitmap( width, height, Config.ARGB_8888 );

		Canvas canvas = new Canvas( buf );
		// drawColor covers every pixel, so a transparent bkColor leaves the whole background
		// transparent.
		canvas.drawColor( bkColor );
		for( int i = 0; i < lineCount; ++i )
		{
			y = (i * lineHeight) + padding;
			// FontMetrics top is negative, so y - top lowers the baseline until the tallest glyph
			// starts at the line's top edge y.
			canvas.drawText( texts.get( i ), padding, y - itemFontMetrics.top, textPainter );

		}
		return buf;

	}
	/**
	 * 把bitmap转换成byte[]
	 */
	public static byte[] bitmapToPngBytes( Bitmap bitmap )
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress( CompressFormat.PNG, 100, stream );
		// The input is always recycled after compression, so the caller must not draw or reuse it;
		// compressToPngBytes makes recycling optional.
		bitmap.recycle();
		return stream.toByteArray();
	}
	/**
	 * 把图片变成圆角
	 * @param bitmap 需要修改的图片
	 * @param pixels 圆角
	 */
	public static Bitmap roundCorners(Bitmap bitmap , int pixels)
	{
		Bitmap output = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888 );
		Canvas canvas = new Canvas( output );
		final int color = 0xffffffff;
		final Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setColor( color );
		final Rect rect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
		final RectF rectF = new RectF( rect );
		final float roundPx = pixels;
		canvas.drawARGB( 0, 0, 0, 0 );
		canvas.drawRoundRect( rectF, roundPx, roundPx, paint );

		// The opaque white round rect acts as a mask; SRC_IN keeps source pixels only where it has
		// alpha, leaving the corners transparent. The source itself is not recycled.
		paint.setXfermode( new PorterDuffXfermode( Mode.SRC_IN ) );
		canvas.drawBitmap( bitmap, rect, rect, paint );
		return output;
	}
	
	/**
	 * 根据百分比缩放Bitmap
	 */
	public static Bitmap scaleBitmap( Bitmap srcBitmap, float f )
	{
		// Both axes use one factor, e.g. 0.5 turns 200x100 into 100x50; filtering is on and the
		// source is kept.
		Matrix matrix = new Matrix();
		matrix.postScale( f,f );
		return Bitmap.createBitmap( srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true );
	}
	
	
	public static Bitmap scaleBitmapXY( Bitmap srcBitmap, float x,float y)
	{
		// Separate factors per axis, e.g. x 2 and y 0.5 turn 100x100 into 200x50.
		Matrix matrix = new Matrix();
		matrix.postScale( x,y );
		return Bitmap.createBitmap( srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true );
	}
	
	/**
	 * bitmap 保存到本地
	 * @param quality 压缩质量 jpeg
	 */
	public static final String saveBitmapToFile( Bitmap bitmap, String filePath, int quality )
	{
		BufferedOutputStream bos = null;
		try
		{
			// Returns the path on success and an empty string for a null or recycled bitmap or any
			// exception; the file is always JPEG, whatever its extension.
			if( isBitmapInvalid( bitmap ) )
				return "";
			FILE.createEmptyFile( filePath );
			bos = new BufferedOutputStream( new FileOutputStream( filePath ) );
			bitmap.compress( CompressFormat.JPEG, quality, bos );
		}
		catch( Exception e )
		{
			filePath = "";
		}
		finally
		{
			FILE.close( bos );
		}
		return filePath;
	}
	
	public static final String compressImageFile(Context context, String imagePath, String outPath,  int maxHeight, int width) throws IOException
	{
		// Decodes imagePath downsampled toward width x maxHeight and writes it to outPath as JPEG
		// at quality 60. Returns outPath, or an empty string if writing fails; throws IOException
		// when the image cannot be decoded.
		String path = "";
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.outHeight = maxHeight;
		decodeOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( imagePath, decodeOptions );
		decodeOptions.inJustDecodeBounds = false;
		decodeOptions.inSampleSize = calculateInSampleSize( decodeOptions, width, maxHeight );
		Bitmap bitmap = decodeBitmapFromPath( imagePath, decodeOptions );
		if( bitmap == null )
			throw new IOException();
		try
		{
			// Any existing output is deleted first; the finally block recycles the decoded bitmap
			// whether or not writing succeeded.
			new File( outPath ).delete();
			FileOutputStream fos = new FileOutputStream( outPath );
			bitmap.compress( CompressFormat.JPEG, 60, fos );
			fos.close();
			path = outPath;
		}
		catch( IOException e )
		{
			LOG.e( e );
		}
		finally
		{
			if( !bitmap.isRecycled() )
				bitmap.recycle();
		}
		return path;

	}
	
	
	/** * 缓存图片, 如果图片加载方式需要动态调整的话，需要单独处理 */
	public static final void cacheCoverBitmap(String srcPath, String dstPath) throws Exception
	{
		// Downsamples srcPath toward the default cover's size and caches the result in
		// VolleyLoader under dstPath. It then writes the bitmap to dstPath as PNG when it has
		// alpha and JPEG otherwise, both at quality 100.
		BitmapFactory.Options ops = new BitmapFactory.Options();
		InputStream stream = new FileInputStream( new File( srcPath ) );
		VolleyLoader loader = VolleyLoader.getInstance();
		Bitmap bitmap = loader.get( APP.getAppContext(), R.drawable.cover_default_new );
		int dstWidth = bitmap.getWidth();
		int dstHeight = bitmap.getHeight();
		ops.outHeight = dstHeight;
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeStream( stream, null, ops );
		FILE.close( stream );
		ops.inJustDecodeBounds = false;
		ops.inSampleSize = calculateInSampleSize( ops, dstWidth, dstHeight );
		// The bounds pass consumed the first stream, so the file is opened again; decodeStreamSafe
		// closes this second one.
		stream = new FileInputStream( new File( srcPath ) );
		bitmap = decodeStreamSafe( stream, ops );
		// A failed decode returns quietly without caching or writing anything.
		if( isBitmapInvalid( bitmap ) )
			return;
		loader.addCache( dstPath, bitmap );
		try
		{
			new File( dstPath ).delete();
			FileOutputStream out = new FileOutputStream( dstPath );
			if( bitmap.hasAlpha() )
				bitmap.compress( CompressFormat.PNG, 100, out );
			else
				bitmap.compress( CompressFormat.JPEG, 100, out );
			out.close();
		}
		catch( Throwable e )
		{
			// Write failures are swallowed; the bitmap stays cached even when the file was not
			// written.
			System.gc();
		}
	}
	
	/** 以 jpeg 质量 100 保存 */
	public static final String saveBitmapToFile( Bitmap bitmap, String savePath )
	{
		return saveBitmapToFile( bitmap, savePath, 100 );
	}
	
	public static final Bitmap createCoverBackground( int decodeWidth, int decodeHeight, int color, int bgStyle, RectF firstPageRec, RectF spineRec, RectF lastPageRec )
	{
		// A usable cached background for this color, size and style is returned as is. Otherwise a
		// new ARGB bitmap is filled with color and overlaid per bgStyle. Any Throwable tells the
		// image loader memory is low, requests GC and yields null.
		String key = String.format( FORMAT_COLOR_BG_KEY, color, decodeWidth, decodeHeight, bgStyle );
		VolleyLoader loader = VolleyLoader.getInstance();
		Bitmap bitmap = loader.get( key, 0, 0 );
		boolean isBitmapUseful = !isBitmapInvalid( bitmap );
		if( isBitmapUseful )
			return bitmap;
		bitmap = null;
		try
		{
			Bitmap dst = Bitmap.createBitmap( decodeWidth, decodeHeight, Bitmap.Config.ARGB_8888 );
			dst.eraseColor( color );
			Canvas canvas = new Canvas( dst );
			if( bgStyle == BitmapUtil.STYLE_BOTH_SIDES )
			{
				Bitmap sideBMP = loader.get( APP.getAppContext(), R.drawable.right_side );
				NinePatch patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
				canvas.save();
				Matrix matrix = new Matrix();
				// These values give x' = firstPageRec.right - x, a horizontal mirror; a rect
				// starting at x=0 is flipped in place, e.g. right 20 maps 0..20 to 20..0.
				// setMatrix replaces the whole canvas matrix, so save and restore bring the
				// previous one back.
				matrix.setValues( new float[] { -1.0f, 0.0f, firstPageRec.right, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f } );
				canvas.setMatrix( matrix );
				patch.draw( canvas, firstPageRec );
				canvas.restore();

				sideBMP = loader.get( APP.getAppContext(), R.drawable.left_side );
				patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
				canvas.save();
				matrix = new Matrix();
				// Using left + right mirrors lastPageRec in place, e.g. 280..300 maps to 300..280,
				// so left_side appears flipped at the right edge.
				matrix.setValues( new float[] { -1.0f, 0.0f, lastPageRec.right + lastPageRec.left, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f } );
				canvas.setMatrix( matrix );
				patch.draw( canvas, lastPageRec );
				canvas.restore();
			}
			else if( bgStyle == BitmapUtil.STYLE_LEFT_SIDE )
			{
				// This style draws both edge images unflipped: left_side in the first page rect,
				// right_side in the last.
				Bitmap sideBMP = loader.get( APP.getAppContext(), R.drawable.left_side );
				NinePatch patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
				patch.draw( canvas, firstPageRec );

				sideBMP = loader.get( APP.getAppContext(), R.drawable.right_side );
				patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
				patch.draw( canvas, lastPageRec );
			}
			else if( bgStyle == BitmapUtil.STYLE_RIGHT_SPINE )
			{
				// Here right_side is flipped into the first page rect, book_spine is stretched
				// over spineRec, and right_side is drawn unflipped in the last page rect.
				Bitmap sideBMP = loader.get( APP.getAppContext(), R.drawable.right_side );
				NinePatch patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
				canvas.save();
				Matrix matrix = new Matrix();
				matrix.setValues( new float[] { -1.0f, 0.0f, firstPageRec.right, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f } );
				canvas.setMatrix( matrix );
				patch.draw( canvas, firstPageRec );
				canvas.restore();

				sideBMP = loader.get( APP.getAppContext(), R.drawable.book_spine );
				patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
				patch.draw( canvas, spineRec );

				sideBMP = loader.get( APP.getAppContext(), R.drawable.right_side );
				patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
				patch.draw( canvas, lastPageRec );
			}
			return dst;
		}
		catch( Throwable t )
		{
			if( loader.getImageLoader() != null )
			{
				loader.getImageLoader().onLowMemory();
			}
			System.gc();
		}
		// bitmap was cleared above, so reaching here after a failure returns null.
		return bitmap;
	}
	
	public static Bitmap createBgBitmapFromColor(int w, int h, int color, int style, RectF first, RectF spine, RectF last) {
		return createCoverBackground(w, h, color, style, first, spine, last);
	}

	public static Bitmap createBgBitmapFromFile(int w, int h, String path, int style, RectF first, RectF spine, RectF last) {
		return createPathBackground(w, h, path, style, first, spine, last);
	}

	public static final Bitmap createPathBackground( int decodeWidth, int decodeHeight, String coverPath, int bgStyle, RectF firstPageRec, RectF spineRec, RectF lastPageRec )
	{
		if( TextUtils.isEmpty( coverPath ) )
			return null;
		// File.lastModified returns 0 for a missing file or an asset path, so such keys change
		// only with path, size or style.
		String key = String.format( FORMAT_PATH_BG_KEY, coverPath + new File(coverPath).lastModified(), decodeWidth, decodeHeight, bgStyle );
		VolleyLoader loader = VolleyLoader.getInstance();
		Bitmap bitmap = loader.get( key, 0, 0 );
		boolean isBitmapUseful = !isBitmapInvalid( bitmap );
		if( isBitmapUseful )
			return bitmap;
		InputStream st = null;
		try
		{
			st = openInputStream( coverPath );
			BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inJustDecodeBounds = true;
			BitmapFactory.decodeStream( st, null, ops );
			// The stream is nulled after closing so the catch block only closes one that is still
			// open.
			st.close();
			st = null;
			// The unsampled width is kept because the tiling choice below depends on it, not on
			// the decoded size.
			int originWidth = ops.outWidth;
			ops.inSampleSize = calculateInSampleSize( ops, decodeWidth, decodeHeight );
			ops.inJustDecodeBounds = false;
			ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
			ops.inPurgeable = true;
			st = openInputStream( coverPath );
			// The target bitmap is allocated before the source decode; both must succeed for
			// anything to be drawn or cached.
			Bitmap dst = Bitmap.createBitmap( decodeWidth, decodeHeight, Bitmap.Config.ARGB_8888 );
			bitmap = BitmapFactory.decodeStream( st, null, ops );
			Canvas canvas = new Canvas( dst );
			st.close();
			st = null;
			if( dst != null && bitmap != null )
			{
				BitmapDrawable drawable = new BitmapDrawable( bitmap );
				// Sources narrower than 400 pixels are tiled across the bounds; wider ones are
				// stretched to fill them.
				if( originWidth < 400 )
				{
					TileMode m = TileMode.REPEAT;
					drawable.setTileModeXY( m, m );
				}
				drawable.setBounds( new Rect( 0, 0, decodeWidth, decodeHeight ) );
				drawable.draw( canvas );

				// Spine and left styles redraw the image into the area the page edges leave free,
				// e.g. width 300 with 20-pixel edges gives 20..280 for the spine style, so that
				// area holds a whole copy rather than a slice.
				if( bgStyle == BitmapUtil.STYLE_RIGHT_SPINE )
				{
					drawable.setBounds( new Rect( (int)firstPageRec.width(), 0, (int)(decodeWidth - lastPageRec.width()), decodeHeight ) );
					drawable.draw( canvas );
				}
				else if( bgStyle == BitmapUtil.STYLE_LEFT_SIDE )
				{
					drawable.setBounds( new Rect( 0, 0, (int)(decodeWidth - lastPageRec.width()), decodeHeight ) );
					drawable.draw( canvas );
				}
				// These overlays repeat those of createCoverBackground, with the same mirror
				// matrices.
				if( bgStyle == BitmapUtil.STYLE_BOTH_SIDES )
				{
					Bitmap sideBMP = loader.get( APP.getAppContext(), R.drawable.right_side );
					NinePatch patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
					canvas.save();
					Matrix matrix = new Matrix();
					matrix.setValues( new float[] { -1.0f, 0.0f, firstPageRec.right, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f } );
					canvas.setMatrix( matrix );
					patch.draw( canvas, firstPageRec );
					canvas.restore();

					sideBMP = loader.get( APP.getAppContext(), R.drawable.left_side );
					patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
					canvas.save();
					matrix = new Matrix();
					matrix.setValues( new float[] { -1.0f, 0.0f, lastPageRec.right + lastPageRec.left, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f } );
					canvas.setMatrix( matrix );
					patch.draw( canvas, lastPageRec );
					canvas.restore();
				}
				else if( bgStyle == BitmapUtil.STYLE_LEFT_SIDE )
				{
					Bitmap sideBMP = loader.get( APP.getAppContext(), R.drawable.left_side );
					NinePatch patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
					patch.draw( canvas, firstPageRec );

					sideBMP = loader.get( APP.getAppContext(), R.drawable.right_side );
					patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
					patch.draw( canvas, lastPageRec );
				}
				else if( bgStyle == BitmapUtil.STYLE_RIGHT_SPINE )
				{
					Bitmap sideBMP = loader.get( APP.getAppContext(), R.drawable.right_side );
					NinePatch patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
					canvas.save();
					Matrix matrix = new Matrix();
					matrix.setValues( new float[] { -1.0f, 0.0f, firstPageRec.right, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f } );
					canvas.setMatrix( matrix );
					patch.draw( canvas, firstPageRec );
					canvas.restore();

					sideBMP = loader.get( APP.getAppContext(), R.drawable.book_spine );
					patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
					patch.draw( canvas, spineRec );

					sideBMP = loader.get( APP.getAppContext(), R.drawable.right_side );
					patch = new NinePatch( sideBMP, sideBMP.getNinePatchChunk(), null );
					patch.draw( canvas, lastPageRec );
				}
				// Only a fully drawn background is cached, under the key that includes the file
				// time.
				loader.addCache( key, dst );
				return dst;
			}
		}
		catch( Throwable t )
		{
			// A path openInputStream cannot open yields a null stream whose close call throws, so
			// that case also ends here with null.
			FILE.close( st );
			System.gc();
		}
		return null;
	}

	/** * 安全解码图片 */
	public static Bitmap decodeResourceSafe( Resources resources, int id )
	{
		try
		{
			return BitmapFactory.decodeResource( resources, id );
		}
		catch( Throwable e )
		{
			System.gc();
		}
		return null;
	}
	/**带opt参数的解码resource */
	public static Bitmap decodeResourceSafe( Resources resources, int id, BitmapFactory.Options opt )
	{
		// opt is honoured; with inJustDecodeBounds set, the result is null and only opt's out
		// fields are filled.
		try
		{
			return BitmapFactory.decodeResource( resources, id, opt );
		}
		catch( Throwable e )
		{
			System.gc();
		}
		return null;
	}
	public static final Bitmap decodeStreamSafe( InputStream is, BitmapFactory.Options opt )
	{
		try
		{
			return BitmapFactory.decodeStream( is, null, opt );
		}
		catch( Throwable e )
		{
			System.gc();
		}
		finally
		{
			// The stream is closed in every case, so callers hand it over and must reopen the
			// source for another pass.
			FILE.close( is );
		}
		return null;
	}

	/** * 从文件路径/assets/路径/res/raw路径解码出Bitmap，无法解码则返回null */
	public static Bitmap decodeFile(String path, Options opts) { return decodeBitmapFromPath(path, opts); }

	public static final Bitmap decodeBitmapFromPath( String path, Options opts )
	{
		if( StringUtil.isEmpty( path ) )
			return null;
		InputStream is = null;
		try
		{
			// Lookup order: an existing file path wins. Next comes /assets/, whose eight prefix
			// characters are stripped to get the asset name. Last is /res/raw/, opened as a
			// class-path resource with the full path.
			if( FILE.isExist( path ) )
				is = new BufferedInputStream( new FileInputStream( path ) );
			else if( path.startsWith( BitmapUtil.ASSETS_PREFIX ) )
				is = APP.getResources().getAssets().open( path.substring( 8 ) );
			else if( path.startsWith( BitmapUtil.RES_RAW_PREFIX ) )
				is = BitmapUtil.class.getResourceAsStream( path );
			return decodeStreamSafe( is, opts );
		}
		catch( Throwable e )
		{
			System.gc();
		}
		finally
		{
			FILE.close( is );
		}
		return null;
	}
	/** * 从URL获取图片 */
	public static final Bitmap decodeFromUrl( String url )
	{
		try
		{
			// The whole image is read synchronously on the calling thread without options, so
			// nothing is downsampled; malformed URLs, network errors and out-of-memory all yield
			// null.
			URL _url = new URL( url );
			InputStream is = _url.openStream();
			try
			{
				return BitmapFactory.decodeStream( is );
			}
			finally
			{
				FILE.close( is );
			}
		}
		catch( Throwable e )
		{
			System.gc();
		}
		return null;
	}
	/**
	 * Needs outWidth and outHeight from a bounds-only decode. It returns 1 when the image fits;
	 * otherwise it starts from the shorter side's ratio to its target. Example: 4000x3000 to
	 * 800x600 starts at round(3000/600) = 5, and 12,000,000/25 = 480,000 is under the 960,000 cap,
	 * so 5 is returned.
	 */
	public static final int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight )
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if( height > reqHeight || width > reqWidth )
		{
			// 按较短边与目标尺寸的比例取初始采样率
			if( width > height )
			{
				inSampleSize = Math.round( (float)height / (float)reqHeight );
			}
			else
			{
				inSampleSize = Math.round( (float)width / (float)reqWidth );
			}

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory. So we should be more
			// aggressive with sample down the image (=larger inSampleSize).

			final float totalPixels = width * height;

			// Anything more than 2x the requested pixels we'll sample down
			// further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			// e.g. 8000x1000 to 800x600 starts at round(1000/600) = 2; 8,000,000/4 = 2,000,000
			// exceeds 960,000, so it rises to 3, giving 888,888.
			while( totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap )
			{
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
	/** * drawable 转换成bitmap */
	public static Bitmap drawableToBitmap( Drawable drawable )
	{
		// Size comes from the intrinsic size, so a drawable reporting -1 makes createBitmap throw;
		// opaque drawables get RGB_565, others ARGB_8888. setBounds also changes the drawable's
		// own bounds.
		Bitmap bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth(),
		        // 取drawable的长宽
		        drawable.getIntrinsicHeight(), drawable

		        .getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
		        : Bitmap.Config.RGB_565 );
		// 建立对应bitmap
		Canvas canvas = new Canvas( bitmap );
		// 建立对应bitmap的画布

		drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(),
		        drawable.getIntrinsicHeight() );

		// 把drawable内容画到画布中

		drawable.draw( canvas );

		return bitmap;
	}
	/** * 从老bitmap生成另一个新的大小的bitmap，原bitmap不会被回收*/
	public static Bitmap resizeBitmap( Bitmap origin, float w, float h )
	{
		// Fractions are truncated, e.g. 99.9 becomes 99, and scaling is unfiltered; any failure,
		// including a zero size, returns null.
		int width = (int)w;
		int height = (int)h;
		try
		{
			return Bitmap.createScaledBitmap( origin, width, height, false );
		}
		catch( Throwable ignore )
		{
			System.gc();
		}
		return null;
	}
	/**生成圆形bitmap */
	public static Bitmap toCircleBitmap( Bitmap b )
	{
		// The output is a square with the shorter edge as side; the source is drawn unscaled at
		// 0,0, so a 200x100 input keeps x 0..100. Only OutOfMemoryError is caught.
		int w = b.getWidth();
		int h = b.getHeight();
		int rate = w > h ? h : w;
		float r = rate / 2.0f;
		final int color = 0xffffffff;
		final Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setColor( color );
		try
		{
			Bitmap output = Bitmap.createBitmap( rate, rate, Config.ARGB_8888 );
			Canvas canvas = new Canvas( output );
			canvas.drawCircle( r, r, r, paint );
			paint.setXfermode( new PorterDuffXfermode( Mode.SRC_IN ) );
			canvas.drawBitmap( b, 0, 0, paint );
			return output;
		}
		catch( OutOfMemoryError e )
		{
			System.gc();
		}
		return null;
	}
	/** * 加边框的圆形 */
	public static Bitmap createCircleBitmapWithBorder( Bitmap srcBitmap, int border, int color )
	{
		int width = srcBitmap.getWidth();
		int height = srcBitmap.getHeight();
		// With a square source, e.g. an 80x80 toCircleBitmap result and border 4, the output is
		// 88x88. The source is drawn unclipped at (border, border), so the disc shows as a ring
		// around it and through its transparent corners.
		width = height = Math.min( width, height ) + (border << 1);
		Bitmap destBitmap = Bitmap.createBitmap( width, height, Config.ARGB_8888 );
		Canvas canvas = new Canvas( destBitmap );
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setColor( color );
		canvas.drawCircle( width / 2f, height / 2f, width / 2f, paint );
		canvas.drawBitmap( srcBitmap, border, border, null );
		return destBitmap;
	}

	public static Bitmap scaleBitmapToHeight( Bitmap origin, float height )
	{
		// The aspect ratio is kept, e.g. 300x400 to height 200 gives rate 0.5 and 150x200;
		// fractional sizes are truncated.
		float rate = height / origin.getHeight();
		try
		{
			return Bitmap.createScaledBitmap( origin, (int)(origin.getWidth() * rate), (int)(origin.getHeight() * rate), false );
		}
		catch( Throwable ignore )
		{
			System.gc();
		}
		return null;
	}

	public static final boolean isBitmapInvalid(Bitmap bitmap)
	{
		// The single test behind isRecycled, isInvalid and isUnusable.
		return bitmap == null || bitmap.isRecycled();
	}

	public static boolean isRecycled(Bitmap bitmap) { return isBitmapInvalid(bitmap); }

	public static void recycle(Bitmap bitmap) { recycleBitmap(bitmap); }

	/** JPEG bytes of the bitmap, e.g. a share thumbnail; recycles it when asked. */
	public static byte[] toByteArray(Bitmap bitmap, boolean needRecycle) { return Util.bmpToByteArray(bitmap, needRecycle); }

	/**
	 * Same call as toByteArray.
	 */
	public static byte[] toThumbBytes(Bitmap bitmap, boolean needRecycle) { return Util.bmpToByteArray(bitmap, needRecycle); }

	public static String saveBitmap(Bitmap bitmap, String path) { return saveBitmapToFile(bitmap, path); }

	public static String saveBitmap(Bitmap bitmap, String path, int quality) { return saveBitmapToFile(bitmap, path, quality); }

	public static Bitmap decodeStream(InputStream is, Options opt) { return decodeStreamSafe(is, opt); }

	public static boolean isInvalid(Bitmap bitmap) { return isBitmapInvalid(bitmap); }

	public static boolean isUnusable(Bitmap bitmap) { return isBitmapInvalid(bitmap); }

	/**
	 * Maps the extension to a type code that getCoverByBookType and getBookTypeLabel accept; ebk3,
	 * ebk2 and any unlisted extension all give 9.
	 */
	public static int getBookType( String fileName )
	{
		int type = 9;
		String postfix = FILE.getExt( fileName ).toLowerCase();
		if( postfix.equals( "ebk3" ) )
		{
			type = 9;
		}
		else if( postfix.equals( "ebk2" ) )
		{
			type = 9;
		}
		else if( postfix.equals( "epub" ) )
		{
			type = 5;
		}
		else if( postfix.equals( "chm" ) )
		{
			type = 3;
		}
		else if( postfix.equals( "htm" ) )
		{
			type = 4;
		}
		else if( postfix.equals( "txt" ) )
		{
			type = 1;
		}
		else if( postfix.equals( "pdf" ) )
		{
			type = 12;
		}
		else if( postfix.equals( "umd" ) )
		{
			type = 2;
		}
		return type;
	}

	public static Bitmap getDefaultCover(int bookType)
	{
		Bitmap emptyCover = null;
		// Type 13 reads cover_net straight from Resources; every other type shares
		// cover_default_new through VolleyLoader, the image cacheCoverBitmap sizes against.
		if (bookType != 13) {
			emptyCover = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.cover_default_new);
		} else {
			BitmapDrawable d = (BitmapDrawable) IreaderApplication.getInstance().getResources()
					.getDrawable(R.drawable.cover_net);
			if (d != null)
				emptyCover = d.getBitmap();
		}
		return emptyCover;
	}
	
	/**
	 * 设置模糊背景
	 * @param bitmap 用来模糊的图片
	 * @param alpha 模糊对应的透明度
	 */
	public static void setBlurredBackground(View view,Bitmap bitmap,int alpha){
		// Nothing happens for a null or recycled bitmap; otherwise the view's background is
		// replaced by a blurred copy with alpha in 0..255.
		if(!BitmapUtil.isBitmapInvalid(bitmap)){
			Bitmap blurredBitmap = ImageBlur.blurScaled(bitmap, 30, 40, 5);
			BitmapDrawable bd =  new BitmapDrawable(blurredBitmap);
			bd.setAlpha(alpha);
			view.setBackgroundDrawable(bd);
		}
	}

    public static byte[] compressToPngBytes(Bitmap bm, boolean needRecycle) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(CompressFormat.PNG, 100, stream);
        // The source is recycled only when needRecycle is true; the bytes are copied out before
        // close, which has no effect on a ByteArrayOutputStream.
        if (needRecycle) {
            bm.recycle();
        }
        byte[] bytes = stream.toByteArray();
        try {
            stream.close();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            FILE.close(stream);
        }
        return bytes;
    }


    /**
     * Three aliases of getCoverByBookType.
     */
    public static Bitmap getBookTypeBitmap(int bookType) { return getCoverByBookType(bookType); }

    public static Bitmap getCoverType(int bookType) { return getCoverByBookType(bookType); }

    public static Bitmap getTypeTag(int bookType) { return getCoverByBookType(bookType); }

    public static Bitmap getCoverByBookType(int bookType) {
        int id = -1;
        // Types 3 and 4 share the chm tag, and 8, 9 and 10 the ebk tag; any unlisted type gets the
        // transparent drawable.
        switch (bookType) {
            case 12:
                id = R.drawable.cover_type_pdf;
                break;

            case 2:
                id = R.drawable.cover_type_umd;
                break;

            case 1:
                id = R.drawable.cover_type_txt;
                break;

            case 3:
            case 4:
                id = R.drawable.cover_type_chm;
                break;

            case 5:
                id = R.drawable.cover_type_epub;
                break;

            case 14:
                id = R.drawable.cover_type_doc;
                break;

            case 15:
                id = R.drawable.cover_type_docx;
                break;

            case 17:
                id = R.drawable.cover_type_xls;
                break;

            case 18:
                id = R.drawable.cover_type_xlsx;
                break;

            case 20:
                id = R.drawable.cover_type_ppt;
                break;

            case 21:
                id = R.drawable.cover_type_pptx;
                break;

            case 16:
                id = R.drawable.cover_type_wps;
                break;

            case 19:
                id = R.drawable.cover_type_et;
                break;

            case 22:
                id = R.drawable.cover_type_dps;
                break;

            case 8:
            case 9:
            case 10:
                id = R.drawable.cover_type_ebk;
                break;
            case 25:
                id = R.drawable.cover_type_mobi;
                break;

            default:
                id = R.drawable.transparent;
                break;

        }
        return VolleyLoader.getInstance().get(APP.getAppContext(), id);
    }

	 public static String getBookTypeLabel(int bookType, String name)
	 {
	 // This initial label survives only for 26 and 27, which break without assigning. Type 1 shows
	 // the upper-cased extension, e.g. log gives LOG, or TXT when there is none.
	 String label = "有声";
	 switch (bookType) {
	 case 1:
	 String postfix=FILE.getExt(name);
	 label =TextUtils.isEmpty(postfix)? "TXT":postfix.toUpperCase();
	 break;
	
	 case 2:
	 label = "UMD";
	 break;
	
	 case 3:
	 label = "CHM";
	 break;
	
	 // default sits just before case 5 on purpose: an unlisted type with an extension shows it
	 // upper-cased, and one without falls through into the EPUB label.
	 default:
	 String postfix1=FILE.getExt(name);
	 if (!TextUtils.isEmpty(postfix1)) {
	 label = postfix1.toUpperCase();
	 break;
	 }
	 // 无扩展名时按 EPUB 处理
	
	 case 5:
	 case 24:
	 label = "EPUB";
	 break;
	
	 case 8:
	 case 9:
	 case 10:
	 label = "EBK";
	 break;
	
	 case 12:
	 label = "PDF";
	 break;
	
	 case 14:
	 label = "DOC";
	 break;
	
	 case 15:
	 label = "DOCX";
	 break;
	
	 case 16:
	 label = "WPS";
	 break;
	
	 case 17:
	 label = "XLS";
	 break;
	
	 case 18:
	 label = "XLSX";
	 break;
	
	 case 19:
	 label = "ET";
	 break;
	
	 case 20:
	 label = "PPT";
	 break;
	
	 case 21:
	 label = "PPTX";
	 break;
	
	 case 22:
	 label = "DPS";
	 break;
	
	 case 25:
	 label = "MOBI";
	 break;
	
	 case 26:
	 case 27:
	 break;
		 
     case 29:
     label = "视频";
     break;
	 }
	 return label;
	 }

    public static final InputStream openInputStream(String bookPath) {
        InputStream stream = null;
        try {
            // Null is returned on any failure, including a null path, whose startsWith throws
            // inside the try. A missing /res/raw/ resource falls back to the asset named after the
            // nine-character prefix, e.g. /res/raw/a.png tries asset a.png. The caller owns and
            // closes the stream.
            if (bookPath.startsWith("/res/raw/")) {
                stream = BitmapUtil.class.getResourceAsStream(bookPath);
                if (stream == null) {
                    stream = APP.getAppContext().getAssets().open(bookPath.substring(9));
                }
            } else if (bookPath.startsWith("/assets/")) {
                stream = APP.getAppContext().getAssets().open(bookPath.substring(8));
            } else {
                stream = new FileInputStream(bookPath);
            }
        } catch (Exception e) {
            // 打开失败时返回 null
        }
        return stream;
    }
    
    
    public static final void recycleBitmap(Bitmap b)
    {
        // Null and already recycled bitmaps are skipped, so repeated calls are harmless.
        if (null != b && !b.isRecycled())
            b.recycle();
    }

    public static void recycleDrawable(Drawable dr) {
        // Only BitmapDrawable is handled: its bitmap is recycled, or its callback cleared when it
        // has none; other drawables are left alone.
        if(dr != null && dr instanceof BitmapDrawable){
			Bitmap dst = ((BitmapDrawable) dr).getBitmap();
			if (dst != null) {
				dst.recycle();
			}else{
				dr.setCallback(null);
			}
		}
    }
    
    public static void clearImageView(ImageView img){
    	if(img!=null){
    		Drawable dr = img.getDrawable();
    		// The drawable is detached before its bitmap is recycled, so the view no longer holds
    		// a recycled bitmap to draw.
    		img.setImageDrawable(null);
    		BitmapUtil.recycleDrawable(dr);
    	}
    }
    
 // 图片合成
	public static Bitmap viewToBitmap(View view) {
		Bitmap bitmap = null;
		try {
			// The measured size is used, so the view must be measured first; a zero size makes
			// createBitmap throw and null is returned.
			bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			try {
				// The background is drawn first, then ShareLayout adds its content, then view.draw
				// paints over both; a failure here still returns the partly drawn bitmap.
				Drawable bkg = view.getBackground();
				if (bkg != null) {
					bkg.draw(canvas);
				}
				if(view instanceof ShareLayout){
					((ShareLayout)view).drawContent(canvas);
				}
				view.draw(canvas);
			} catch (Throwable e) {
				LOG.e(e);
				
			}
		} catch (OutOfMemoryError err) {
			LOG.e(err);
			System.gc();
		} catch (Throwable e) {
			LOG.e(e);
		}
		return bitmap;
	}
}
