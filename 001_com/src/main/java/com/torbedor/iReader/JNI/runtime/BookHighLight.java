/*
 * A highlight annotation on a book passage, holding colour, character positions and an optional
 * remark. When an IdeaInfo is attached, it supplies the chapter and paragraph ids and decides
 * whether the note is private. getJSONObject serialises these fields, and a non-empty remark
 * switches the item from a plain line to a remarked note.
 */
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Region;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.Annotation;
import app.core.IdeaInfo;
import app.core.StringUtil;

/**
 * 电子书划线
 */
public class BookHighLight extends Annotation {
	public static final int TYPE_HIGHLIGHT_LINE = 0;
	public static final int TYPE_HIGHLIGHT_REMARK = 1, TYPE_HIGHLIGHT_ = 2;
	public static final int TYPE_HIGHLIGHT_STAR_WORD_GROUP = 104;
	public static final int TYPE_HIGHLIGHT_SENTENCE = 103;
	public static final int TYPE_HIGHLIGHT_STAR_EN = 102;
	public static final int TYPE_HIGHLIGHT_START = 101;

	public static final int DEFAULT_COLOR = 0xFFFF7200;
	public Region mMarkPath;
	public Region mHighLightPath;

	public int color;
	public boolean hasRemark;

	public long positionSL;
	public long positionEL;

	public static final int TYPE_ENGINE_SELECT = -1;
	public static final int TYPE_ENGINE_KEYWORDS = -2;
	public static final int TYPE_ENGINE_PARAGRAPH = -3;

	public IdeaInfo mIdea;

	@Override
	public int getUIType() {
		return 2;
	}

	@Override
	public int getChapterId() {
		// Without an IdeaInfo, both the chapter id and the group id are -1.
		if (null != mIdea) {
			return mIdea.chapterId;
		} else {
			return -1;
		}
	}

	@Override
	public double getGroupId() {
		if (null != mIdea) {
			return mIdea.paragraphId;
		} else {
			return -1;
		}
	}

	@Override
	public int getIdeaType() {
		// getType is 0 without a remark and 1 with one, so this gives 1 for a plain line and 2 for
		// a note with a remark.
		return getType() == TYPE_HIGHLIGHT_LINE ? 1 : 2;
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {

			object.put("uniquecheck", unique);
			object.put("style", 0);
			object.put("color", color);
			object.put("summary", StringUtil.isEmpty(summary) ? "" : summary);

			object.put("color", color);
			object.put("remark", StringUtil.isBlank(remark) ? "" : remark);

			object.put("positionstart", this.positionS);
			object.put("positionend", this.positionE);

			object.put("positionstartl", this.positionSL);
			object.put("positionendl", this.positionEL);

			// When style is 0, the current clock time is written as marktime; any other style
			// value is written as the mark time itself.
			object.put("marktime", this.style == 0 ? System.currentTimeMillis() : this.style);

			// The idea fields are written only when an IdeaInfo is attached and the remark is
			// non-empty.
			if (mIdea != null && !TextUtils.isEmpty(remark)) {
				object.put("chapterId", mIdea.chapterId);
				object.put("chaptername", mIdea.chapterName);
				object.put("paragraphId", mIdea.paragraphId);
				object.put("paragraphOffset", mIdea.paragraphOffset);
				object.put("notesType", mIdea.notesType);
				object.put("versionId", mIdea.versionId);
			}
		} catch (JSONException e) {
		}
		return object;
	}

	public int getType() {
		return TextUtils.isEmpty(remark) ? 0 : 1;
	}

	public static int getType(String mark) {
		return TextUtils.isEmpty(mark) ? 0 : 1;
	}

	@Override
	public boolean isPercent() {
		return false;
	}

	@Override
	public boolean isPrivate() {
		// Public only when an IdeaInfo is attached with notesType 2; with no IdeaInfo the note
		// counts as private.
		return mIdea == null || mIdea.notesType != 2;
	}

	public void setSummary(String sub) {
		summary = sub;
	}

}
