/*
 * Wraps an okhttp response body so that every read through its source reports progress to an
 * HttpEventListener as event code 4 carrying an IndexCount. Content type and length come straight
 * from the wrapped body; only the source is replaced. The source is built once, so all readers
 * share the same running byte count.
 */
package com.torbedor.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import app.core.HttpEventListener;
import app.core.IndexCount;

public class ProgressResponseBody extends ResponseBody {
	// 实际的待包装响应体
	private final ResponseBody responseBody;
	// 进度回调接口
	private final HttpEventListener listener;
	// 包装完成的BufferedSource
	private BufferedSource bufferedSource;
	private HttpChannel request;
	private long totalBytesRead;

	public ProgressResponseBody(ResponseBody responseBody, HttpEventListener listener, HttpChannel requestInfo) {
		this.responseBody = responseBody;
		this.listener = listener;
		this.request = requestInfo;
	}

	/** 重写调用实际的响应体的contentType */
	@Override
	public MediaType contentType() {
		return responseBody.contentType();
	}

	/** 重写调用实际的响应体的contentLength */
	@Override
	public long contentLength() {
		return responseBody.contentLength();
	}

	/** 重写进行包装source */
	@Override
	public BufferedSource source() {
		if (bufferedSource == null) {
			// 包装
			bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
		}
		return bufferedSource;
	}

	/** 读取，回调进度接口 */
	private Source wrapSource(Source source) {
		return new ForwardingSource(source) {
			@Override
			public long read(Buffer sink, long byteCount) throws IOException {
				// 当前读取字节数
				long bytesRead = super.read(sink, byteCount);
				// The end-of-stream -1 adds nothing but still produces a final event with the
				// unchanged total.
				totalBytesRead += bytesRead != -1 ? bytesRead : 0;
				if (listener != null) {
					// 总字节数
					IndexCount evt = new IndexCount();
					// contentLength is cast to int, and okhttp reports -1 when the length is
					// unknown.
					evt.count = evt.contentLength = (int) responseBody.contentLength();
					evt.receivedLength = (int) totalBytesRead;
					listener.onHttpEvent(request, 4, evt);
				}
				return bytesRead;
			}
		};
	}
}
