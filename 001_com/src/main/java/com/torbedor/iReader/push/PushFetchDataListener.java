package com.torbedor.iReader.push;

/** The app's data-fetch listener handed to NocketContext while the push channel is on; the push core calls none of its members. */
public class PushFetchDataListener {
}
