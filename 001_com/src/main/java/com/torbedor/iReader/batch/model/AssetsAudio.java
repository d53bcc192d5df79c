package com.torbedor.iReader.batch.model;

import java.util.List;

/** The voice asset answer: the ids of the chapters the user owns. */
public class AssetsAudio {
    public List<Integer> assetList;
}
