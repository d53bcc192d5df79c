/*
 * Maps one annotation record to and from JSON using keys such as "positionstart" and
 * "uniquecheck", and reports fixed type values plus a percent-based group id. parse fills the
 * inherited fields and the ones declared here, and getJSONObject writes the same keys back, so a
 * new field has to be added to both.
 */
package com.torbedor.iReader.idea.bean;

import org.json.JSONObject;

import app.core.Annotation;

public class PercentIdea extends Annotation {
    public int notesType;
    public int status;
    public double scale;
    public String chapterName;
    public int chapterId;

    public static PercentIdea parse(JSONObject jsonObject) throws Exception {
        PercentIdea idea = new PercentIdea();
        idea.remark = jsonObject.optString("remark");
        idea.summary = jsonObject.optString("summary");
        idea.chapterName = jsonObject.optString("chaptername");
        idea.unique = jsonObject.optString("uniquecheck");
        idea.style = jsonObject.optLong("marktime");
        idea.chapterId = jsonObject.optInt("chapterId");
        // Unlike the opt calls, getString throws when "scale" is absent and parseFloat throws on
        // text that is not a number, so parse fails instead of using a default. The value also
        // passes through float precision before it is widened to double.
        idea.scale = Float.parseFloat(jsonObject.getString("scale"));
        idea.notesType = jsonObject.optInt("notesType");
        idea.positionS = jsonObject.optString("positionstart");
        idea.positionE = jsonObject.optString("positionend");

        return idea;
    }

    @Override
    public int getChapterId() {
        return chapterId;
    }

    @Override
    public double getGroupId() {
        // Turns the fraction into a percentage: a scale of 0.25 gives 25.0.
        return scale * 100;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("remark", remark);
            jsonObject.put("positionstart", positionS);
            jsonObject.put("positionend", positionE);
            jsonObject.put("summary", summary);
            jsonObject.put("chaptername", chapterName);
            jsonObject.put("uniquecheck", unique);
            jsonObject.put("marktime", style);
            jsonObject.put("chapterId", chapterId);
            jsonObject.put("scale", scale);
            jsonObject.put("notesType", notesType);
            return jsonObject;
        } catch (Exception e) {
        }
        // Any exception from put discards the partly built object, so callers get null and must
        // check for it.
        return null;
    }

    @Override
    public boolean isPrivate() {
        return notesType == 1;
    }

    @Override
    public int getIdeaType() {
        return 3;
    }

    @Override
    public int getUIType() {
        return 3;
    }

    @Override
    public boolean isPercent() {
        return true;
    }

}
