/*
 * Pairs a native position record with its on-screen rectangle; both references are stored as given
 * and exposed as public fields.
 */
package com.torbedor.iReader.JNI.runtime;

import android.graphics.RectF;

import com.torbedor.iReader.JNI.engine.JNIPositionContent;

public class EnglishCoordinate {
	public JNIPositionContent mJNIPositionContent;
	public RectF mRectF;

	public EnglishCoordinate(JNIPositionContent jniPositionContent, RectF rectF) {
		mJNIPositionContent = jniPositionContent;
		mRectF = rectF;
	}

}
