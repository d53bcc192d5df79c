/*
 * Plain data record for one text span: offsets, index, depth, selection and visibility flags, type
 * and background id.
 */
package app.core;

public class SpanInfo {
   public int backgroundId;
   public int depth;
   public int endOffset;
   public int index;
   public boolean selected;
   public int startOffset;
   public CharSequence text;
   public boolean visible = false;
   /** 1 text, 2 image. */
   public int type;
}
