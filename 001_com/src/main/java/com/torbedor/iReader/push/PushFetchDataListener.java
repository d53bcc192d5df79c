package com.torbedor.iReader.push;

/** The app's data-fetch listener handed to AppContext2 while the push channel is on; the push core calls none of its members. */
public class PushFetchDataListener {
}
