package com.torbedor.iReader.dict;

import android.graphics.Typeface;

/** The paraphrasis of a looked-up word: word forms, phonetics with meanings, or a Chinese entry. */
public class DictParaphrasisInfo {
    public String dictSource;
    public String mSearchResult;
    /** The dictionary's font for mSearchResult (phonetic signs), null: the default one. */
    public Typeface tf;
    public DictBxInfo mBxInfo;
    public DictYbsInfo[] mYbsInfos;
    public CCMeanInfo mCCInfo;
    public CCMeanInfo[] mCCInfos;

    /** Inflected forms of an English word. */
    public class DictBxInfo {
        public String mPast;
        public String mIng;
        public String mDone;
        public String mThird;
        public String mPl;
        public String mEr;
        public String mEst;
    }

    /** Phonetics (American, British, plain) and the meanings by part of speech. */
    public class DictYbsInfo {
        public String mKkFy;
        public String mDjFy;
        public String mCoFy;
        public DictCxsInfo[] mCxsInfo;
    }

    /** One part of speech and its meanings. */
    public class DictCxsInfo {
        public String mCx;
        public String[] mJxs;
    }

    /** A Chinese character or word entry. */
    public class CCMeanInfo {
        public int mType;
        public String mRadical;
        public String mCompose;
        public String mStrokes;
        public String mWord;
        public String mWubi;
        public String mStructure;
        public CCSpell[] mSpells;
    }

    /** One reading of a Chinese entry. */
    public class CCSpell {
        public String mSpell;
        public String mPhrase;
        public String[] mMeans;
        public String mAntonym;
        public String mSynonym;
        public String[] mWords;
        public String mSentences;
        public String mUsage;
    }
}
