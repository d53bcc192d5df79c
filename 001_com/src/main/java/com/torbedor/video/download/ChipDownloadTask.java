/*
 * Downloads one byte range of a URL into a file while a reader consumes it. With break-point
 * support, data goes to path plus ".tmp", a later start resumes from that file's length, and
 * completion moves it to path. read polls once a second while data is missing, and HTTP callbacks
 * set stopped or contentTypeError to end or fail that polling.
 */
package com.torbedor.video.download;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.core.ChunkReader;
import app.core.FileUtils;
import app.core.HttpEventListener;
import app.core.NetworkTypeProvider;
import app.core.TaskRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.video.net.VideoNetRequest;

public class ChipDownloadTask implements TaskRequest, ChunkReader
{
	private String url;
	private String filePath;
	/**
	 * Holds the breakPointSupport flag from init: true means download to the temporary file and
	 * move it on completion.
	 */
	private boolean finished;
	/**
	 * isRunning reports the inverse; once set, read returns -1 instead of waiting.
	 */
	private volatile boolean stopped;
	private boolean rangeSet;
	private int rangeStart;
	private int rangeEnd;
	private String tmpFilePath;
	private Object lock = new Object();
	private VideoNetRequest httpRequest;
	private Map<String, String> httpHeaders;
	private Map<String, Object> params;
	private NetworkTypeProvider networkProvider;
	private volatile boolean contentTypeError;

	public ChipDownloadTask(NetworkTypeProvider provider)
	{
		this.networkProvider = provider;
		this.httpHeaders = new HashMap<>();
		this.params = new HashMap<>();
	}

	public void init(String url, String path, boolean breakPointSupport)
	{
		this.url = url;
		this.filePath = path;
		this.finished = breakPointSupport;
		if (breakPointSupport)
			this.tmpFilePath = path + ".tmp";
	}

	public String getTmpFile()
	{
		return this.tmpFilePath;
	}

	@Override
	public void stop()
	{
		if (httpRequest != null)
			httpRequest.cancel();
	}

	@Override
	public void pause()
	{
		if (httpRequest != null)
			httpRequest.cancel();
	}

	private HttpEventListener httpListener = new HttpEventListener()
	{
		@Override
		public void onHttpEvent(HttpChannel task, int event, Object data)
		{
			switch (event)
			{
				case 0:
					finishDownload();
					break;

				case 7:
					onComplete();
					break;

				case 8:
					onCancelled();
					break;

				// A final response without a video content type is cancelled and flagged, so read
				// throws instead of waiting.
				case 10:
					if(!task.isRedirect()){
						@SuppressWarnings("unchecked")
						HashMap<String, String> map = (HashMap<String, String>) data;
						String type = (String)map.get("content-type");
						if(TextUtils.isEmpty(type) || !type.contains("video")){
							contentTypeError = true;
							task.cancel();
						}
					}
					break;
			}
		}
	};

	private void setFinished()
	{
		stopped = true;
	}

	private void createRequest()
	{
		// Without a range an old temporary file is deleted to start empty; with a range it is kept
		// for resuming in start.
		if (!rangeSet && finished)
		{
			FileUtils.deleteFile(tmpFilePath);
		}

		if (httpRequest != null)
		{
			httpRequest.cancel();
			httpRequest = null;
		}

		httpRequest = new VideoNetRequest(this.networkProvider);
        httpRequest.setOnHttpEventListener(httpListener);
	}

	private void finishDownload()
	{
		setFinished();
	}

	private void onComplete()
	{
		setFinished();
		if (finished)
		{
			if (FileUtils.isFilePath(tmpFilePath))
			{
				FileUtils.moveFile(tmpFilePath, filePath);
			}
			else
			{
				finishDownload();
			}
		}
	}

	private void onCancelled()
	{
	}

	@Override
	public boolean isRunning()
	{
		return !stopped;
	}

	@Override
	public void setProgress(int start, int end)
	{
		rangeSet = true;
		rangeStart = start;
		rangeEnd = end;
	}

	@Override
	public void close()
	{
		if (httpRequest != null)
			httpRequest.cancel();

        setFinished();
	}

	@Override
	@SuppressWarnings("CatchMayIgnoreException")
	public int read(byte[] data, int offset, int len) throws IOException
	{
		String path = null;
		if (FileUtils.isFilePath(this.filePath))
		{
			path = this.filePath;
		}
		else if (FileUtils.isFilePath(this.tmpFilePath))
		{
			path = tmpFilePath;
		}

		int ret = 0;
		if (path != null)
		{
			try (FileInputStream inputStream = new FileInputStream(path))
			{
				// A file not yet longer than offset leaves ret at 0, meaning no data yet; each
				// call reopens the file.
				if (inputStream.available() > offset)
					if (offset == inputStream.skip(offset))
					{
						ret = inputStream.read(data, 0, len);
					}
			}

			if (ret == -1 && path == filePath)
			{ //当前下载的已完全读完
				ret = -1;
			}
		}

		// A -1 returned once stopped makes VideoChipCache look up the chip again, getting the
		// moved file or a replacement task.
		if (ret == 0 || ret == -1)
		{
			if(contentTypeError){
				throw new IOException("video content-type err");
			}
			
			if (stopped)
			{
				ret = -1;
			}
			else
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	@Override
	public void cancel()
	{
		if (httpRequest != null)
		{
			httpRequest.cancel();
			httpRequest.deleteTempFile();
		}
	}

	@Override
	public Object getParam(String key)
	{
		return params.get(key);
	}

	@Override
	public void setHttpHeaders(HashMap<String, String> map)
	{
		httpHeaders = map;
	}

	@Override
	public void setParams(HashMap<String, Object> map)
	{
		params = map;
	}

	@Override
	public void start()
	{
		createRequest();

		if (httpHeaders != null)
		{
			for (Map.Entry<String, String> entry : httpHeaders.entrySet())
				httpRequest.addRequestHeader(entry.getKey(), entry.getValue());
		}

		if (rangeSet)
		{
			// Example: range 2,097,152 to 4,194,303 with a 500,000-byte temporary file sends
			// "bytes=2597152-4194303"; a file reaching the range end is deleted and the whole
			// range requested.
			int calcStart = rangeStart;
			int calcEnd = rangeEnd;

			if (finished && FileUtils.isFilePath(tmpFilePath))
			{
				long size = FileUtils.fileLength(tmpFilePath);
				int resumeStart = (int) size + calcStart;
				if (calcEnd != 0 && resumeStart >= calcEnd)
				{
					FileUtils.deleteFile(tmpFilePath);
				}
				else
				{
					calcStart = resumeStart;
				}
			}

			String bytesVal = "bytes=" + calcStart + "-";
			if (calcEnd != 0)
			{
				bytesVal += +calcEnd;
			}

			httpRequest.addRequestHeader("Range", bytesVal);
		}

		try
		{
			// If the target cannot be created, or any call here throws, the task is only marked
			// stopped.
			File file = new File((finished ? tmpFilePath : filePath));

			boolean mkFileRs;
			if (!file.exists())
			{
				mkFileRs = file.createNewFile();
			}
			else
			{
				mkFileRs = true;
			}

			if (!mkFileRs)
				throw new IOException();
			else
			{
				httpRequest.onProgress(rangeStart, rangeEnd);
				httpRequest.downloadKeepFile(url, finished ? tmpFilePath : filePath);
			}
		}
		catch (Exception e)
		{
			//mkfile error
			finishDownload();
		}

	}
}
