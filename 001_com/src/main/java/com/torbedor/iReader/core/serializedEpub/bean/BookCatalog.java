package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/** Catalog of a serialized book, parsed from the server's "bookCatalog" JSON. */
public class BookCatalog implements Serializable {
    public int bookId;
    public int bookType;
    public int downloadType;
    public int type;
    public int relBookId;
    public boolean isCloudSync;
    public String curCoverPath;
    public String cloudBookPathTmp;
    public BookCatalogResInfo catalogResInfo;
}
