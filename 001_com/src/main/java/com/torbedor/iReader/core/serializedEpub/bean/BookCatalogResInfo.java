package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/** The resource a serialized book's catalog points at. */
public class BookCatalogResInfo implements Serializable {
    public int resourceId;
    public String resourceName;
    public int resourceType;
    public int resourceVersion;
}
