/*
 * Declares Retrofit GET endpoints for the search SDK. Each method ends in a Continuation
 * parameter, the form Retrofit accepts for Kotlin suspend functions, so the result arrives through
 * the continuation rather than as the return value. Every call takes its request headers from a
 * map the caller supplies.
 */
package com.drarovex.sdk.network;

import com.google.gson.JsonObject;

import java.util.Map;

import kotlin.coroutines.Continuation;

import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Url;

public interface ApiService {
    @GET("sdk/search/client")
    Object getBookList(@HeaderMap Map<String, String> headers, Continuation<? super JsonObject> continuation);

    @GET
    Object getWord(@Url String url, @HeaderMap Map<String, String> headers, Continuation<Object> continuation);

    @GET
    Object getWordCHtoEN(@Url String url, @HeaderMap Map<String, String> headers, Continuation<Object> continuation);

    @GET
    Object getWordENtoCH(@Url String url, @HeaderMap Map<String, String> headers, Continuation<Object> continuation);


    @GET
    Object getWordByBook(@Url String url, @HeaderMap Map<String, String> headers, Continuation<Object> continuation);

    @GET
    Object getAncientAndModernPlace(@Url String url, @HeaderMap Map<String, String> headers, Continuation<Object> continuation);

    @GET
    Object getHistoricalChronology(@Url String url, @HeaderMap Map<String, String> headers, Continuation<Object> continuation);

    @GET
    Object getSearchContent(@Url String url, @HeaderMap Map<String, String> headers, Continuation<? super JsonObject> continuation);

}
