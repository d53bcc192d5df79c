package com.torbedor.iReader.Plug.Service;

/** The document-feature plugin: a text fingerprint of a book and how much text it reads. */
public interface IPlugDFService {
    String getFeatureStr(String strFrom);

    int getDocStrLen();

    boolean getDocDirction();
}
