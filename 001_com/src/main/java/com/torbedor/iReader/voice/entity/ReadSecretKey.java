package com.torbedor.iReader.voice.entity;

/** The server's key for opening a book's reading page: the encrypted key, its type and the button text. */
public class ReadSecretKey {
    public String encStr;
    public String type;
    public String btnText;
}
