/*
 * Caches annotation counts per chapter. numMap maps a chapter index to counts keyed by a double
 * position, and dynamicNumMap holds separate +1/-1 deltas per position that updateNumMap drops
 * whenever it sets the real count there. It also tracks loaded chapters, a set of chapter indexes,
 * a per-chapter cdn string map and an OthersIdea list. merge folds another cache into this one,
 * and the getters hand out the live collections.
 */
package app.core;

import com.torbedor.iReader.idea.bean.OthersIdea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ChapterCache {
   public Object lock = new Object();
   private ArrayList<Integer> loadedChapters = new ArrayList<>();
   private TreeSet<Integer> chapterIndexes = new TreeSet<>();

   private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap = new ConcurrentHashMap<>();
   // 动态新增的批注数量
   private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> dynamicNumMap = new ConcurrentHashMap<>();
   private ArrayList<OthersIdea> list = new ArrayList<>();

   private String accessType;

   private ConcurrentHashMap<Integer, String> cdn =
           new ConcurrentHashMap<>();

   /**
    * A linear contains check keeps repeats out of loadedChapters.
    */
   public void addLoadedChapter(int cacheIndex) {
      if (!loadedChapters.contains(cacheIndex)) {
         loadedChapters.add(cacheIndex);
      }
   }

   /**
    * putAll replaces whole inner maps for chapters already present and stores the given inner maps
    * as they are; null is ignored.
    */
   public void addNumMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap) {
      if (numMap != null) {
         this.numMap.putAll(numMap);
      }
   }

   /**
    * Absent means zero, so an entry is removed once it reaches zero. Example: no entry and
    * add=false stores -1; a later add=true gives 0 and removes it. The chapter's inner map is
    * created on first use and kept when empty.
    */
   public void updateDynamicNum(int chapterIndex, double percent, boolean add) {
      ConcurrentHashMap<Double, Integer> map = dynamicNumMap.get(chapterIndex);
      if (map == null) {
         map = new ConcurrentHashMap<>();
         dynamicNumMap.put(chapterIndex, map);
      }
      Integer curNum = map.get(percent);
      int num = (curNum == null ? 0 : curNum) + (add ? 1 : -1);
      if (num != 0) {
         map.put(percent, num);
      } else {
         map.remove(percent);
      }
   }

   public void addChapterIndex(int index) {
      this.chapterIndexes.add(index);
   }

   /**
    * Each position's count becomes its list size, and a null or empty list removes the position.
    * Example: {0.25: [a, b], 0.5: []} stores 0.25→2 and drops 0.5. Positions absent from the given
    * map keep their counts.
    */
   public void updateNumMap(int chapterIndex, HashMap<Double, ArrayList<OthersIdea>> map, int id) {
      ConcurrentHashMap<Double, Integer> tempMap = numMap.get(chapterIndex);
      ConcurrentHashMap<Double, Integer> dynamicNum = dynamicNumMap.get(chapterIndex);
      if (tempMap == null) {
         tempMap = new ConcurrentHashMap<>();
         numMap.put(chapterIndex, tempMap);
      }

      Set<Double> keys = map.keySet();
      for (double key : keys) {
         ArrayList<OthersIdea> tmp = map.get(key);
         int num = tmp == null ? 0 : tmp.size();
         if (num == 0) {
            tempMap.remove(key);
         } else {
            tempMap.put(key, num);
         }
         // 更新了global数据，更新掉动态新增数字
         if (dynamicNum != null) {
            dynamicNum.remove(key);
         }
      }
   }

   /**
    * True once any entry exists for the chapter, even when its inner map is empty.
    */
   public boolean hasNumMap(int chapterIndex) {
      return numMap.containsKey(chapterIndex);
   }

   public boolean isLoaded(int index) {
      return loadedChapters.contains(index);
   }

   public void removeNumMap(Integer... chapterIndices) {
      for (int index = 0; index < chapterIndices.length; index++) {
         if (chapterIndices[index] != null) {
            numMap.remove(chapterIndices[index]);
         }
      }
   }

   public ConcurrentHashMap<Integer, String> getCdn() {
      return cdn;
   }

   public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getDynamicNumMap() {
      return dynamicNumMap;
   }

   public ArrayList<OthersIdea> getList() {
      return list;
   }

   public ArrayList<Integer> getLoadedChapter() {
      return loadedChapters;
   }

   public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getNumMap() {
      return numMap;
   }

   public void addCdn(HashMap<Integer, String> cdn) {
      if (cdn != null) {
         this.cdn.putAll(cdn);
      }
   }

   /**
    * Loaded chapters and chapter indexes are unioned. Counts for every chapter the other has
    * loaded are dropped before the other's counts are copied in, so those chapters keep only the
    * other's data. Example: if this cache has counts for chapter 3 and the other loaded 3 but has
    * none for it, chapter 3 ends with no entry. dynamicNumMap, list and accessType are untouched.
    */
   public void merge(ChapterCache other) {
      if (other == null) return;
      if (other.loadedChapters != null) {
         loadedChapters.addAll(other.loadedChapters);
         for (int i = 0; i < other.loadedChapters.size(); i++) {
            numMap.remove(other.loadedChapters.get(i));
         }
      }
      if (numMap == null) {
         numMap = other.numMap;
      } else if (other.numMap != null) {
         numMap.putAll(other.numMap);
      }
      if (other.chapterIndexes != null) {
         chapterIndexes.addAll(other.chapterIndexes);
      }

      if (cdn == null) {
         cdn = other.getCdn();
      } else if (other.getCdn() != null) {
         cdn.putAll(other.getCdn());
      }
   }

   public void setAccessType(String accessType) {
      this.accessType = accessType;
   }

   public void setList(ArrayList<OthersIdea> list) {
      this.list = list;
   }
}
