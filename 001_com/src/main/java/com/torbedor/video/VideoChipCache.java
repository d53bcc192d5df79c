/*
 * Serves a source video URL to a local player as a byte stream, splitting the source into 2 MB
 * chips that are cached as separate files. serveRequest first learns the total length, from
 * memory, then from a size file, then from a HEAD request. writeFromStart or writeFromOffset then
 * walk the requested bytes chip by chip. Each chip is read from its finished file or from a
 * ChipDownloadTask shared through TaskRegistry, and later chips are queued for download. Task
 * lookup and creation are synchronized on the class, so concurrent requests share one task per
 * chip file.
 */
package com.torbedor.video;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import app.core.ChunkReader;
import app.core.ClientHandler;
import app.core.DownloadTaskInfo;
import app.core.FileUtils;
import app.core.HttpEventListener;
import com.torbedor.iReader.tools.LOG;
import app.core.NetworkTypeProvider;
import app.core.StorageDirs;
import app.core.StreamWriter;
import app.core.TaskRegistry;
import app.core.Md5Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.video.download.ChipDownloadTask;
import com.torbedor.video.net.VideoNetRequest;

public class VideoChipCache implements StreamWriter
{
	/**
	 * Chip n covers source bytes n*2,097,152 through (n+1)*2,097,152-1.
	 */
	private static final int CHIP_SIZE = 2 * 1024 * 1024; //2MB
	private static final int WAIT_TIMEOUT = 20 * 1000; //20秒超时
	private Map<String, Integer> sizeCache;
	/**
	 * Static, so a value set through any instance applies to all; at its default of 0 no chips are
	 * prefetched.
	 */
	private static int autoCacheNext; //自动缓存下面Cache个
	private NetworkTypeProvider networkProvider;

	/**
	 * The offset passed to read is a position inside the chip, which matches the file because each
	 * chip file starts at the chip's first byte.
	 */
	public class ChipFileReader implements ChunkReader
	{
		private FileChannel channel;

		public ChipFileReader(String path)
		{
			try
			{
				channel = new RandomAccessFile(path, "rw").getChannel();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void close()
		{
			try {
				if (channel != null)
					channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		public int read(byte[] bytes, int offset, int length) throws IOException
		{
			if (channel == null)
				throw new IOException();

			// Fills the array from index 0, so callers copy from buffer[0]; channel.read gives -1
			// at end of file.
			channel.position(offset);

			ByteBuffer bf = ByteBuffer.wrap(bytes);
			int rs = channel.read(bf);
			return rs;
		}
	}

	public VideoChipCache(NetworkTypeProvider provider)
	{
		this.networkProvider = provider;
		sizeCache = new HashMap<>();
	}

	public void setAutoCacheNext(int cacheNext)
	{
		VideoChipCache.autoCacheNext = cacheNext;
	}

	/**
	 * Starts downloads for the autoCacheNext chips after the one holding pos, skipping any chip
	 * already on disk or registered. Example: pos 100 with autoCacheNext 2 gives 2,097,252 and
	 * 4,194,404, which are chips 1 and 2; the loop stops once a position reaches src_length.
	 */
	private void cacheNextChips(String url, int pos, int src_length) throws IOException
	{
		for (int i = 1; i < autoCacheNext + 1; i++)
		{
			LOG.I("LOG", "cache next chip");

			int beginPos = pos + CHIP_SIZE * i;

			if (beginPos >= src_length) // 超出范围
				break;

			String path = getChipPath(url, beginPos);
			if (!FileUtils.isFilePath(path))
			{
				// Check and add share one lock so two requests cannot both find no task and start
				// two downloads into the same temporary file.
				synchronized (VideoChipCache.class)
				{
					DownloadTaskInfo ti = TaskRegistry.getInstance().getTask(path);
					if (ti == null)
					{
						ti = createChipTask(url, path, beginPos);
						TaskRegistry.getInstance().addTask(ti);
					}
				}
			}
		}
	}

	/**
	 * Downloads the whole chip holding beginPos as an inclusive range; e.g. 5,000,000 is chip 2,
	 * giving 4,194,304 to 6,291,455.
	 */
	private DownloadTaskInfo createChipTask(String url, String path, int beginPos)
	{
		int chip = getChipIndex(beginPos);
		int startPos = chip * CHIP_SIZE;
        int endPos = startPos + CHIP_SIZE - 1;

        ChipDownloadTask task = new ChipDownloadTask(this.networkProvider);
		task.init(url, path, true);
		task.setProgress(startPos, endPos);
		task.start();

		return new DownloadTaskInfo(path, task);
	}

	/**
	 * The HEAD request is sent only when neither sizeCache nor the size file gives a length, and
	 * the caller blocks on lock until it answers.
	 */
	private int getContentLength(String src) throws IOException
	{
		if (sizeCache.containsKey(src))
		{
			return sizeCache.get(src);
		}

		int size = readCachedLength(src);
		if (size > 0)
		{
			return size;
		}

		final Object lock = new Object();
		final String url = src;

		HttpChannel task = new VideoNetRequest(this.networkProvider);
		task.setOnHttpEventListener(new HttpEventListener()
		{
			@Override
			public void onHttpEvent(HttpChannel task, int event, Object data)
			{
				// 10: response headers received
				if (event == 10)
				{
					@SuppressWarnings("unchecked")
					HashMap<String, String> params = (HashMap<String, String>) data;

					synchronized (lock)
					{
						if (!task.isRedirect())
						{
							String type = params.get("content-type");
							String length = params.get("content-length");
							// Only a video content type with a parsable length is stored; any
							// other final response still wakes the waiter, which then throws.
							if (!TextUtils.isEmpty(length) &&
									!TextUtils.isEmpty(type) &&
									type.contains("video"))
							{
								try
								{
									int iLen = Integer.parseInt(length);
									sizeCache.put(url, iLen);
									saveContentLength(url, iLen);
								}
								catch (Exception e)
								{

								}
							}
							lock.notifyAll();
						}
					}
				}
			}
		});

		task.head(url);

		synchronized (lock)
		{
			try
			{
				lock.wait(WAIT_TIMEOUT);
			} catch (InterruptedException ignored)
			{

			}
		}

		// Success is judged from sizeCache alone, so a timeout, an interrupt or a rejected
		// response all end in IOException.
		if (!sizeCache.containsKey(url) || sizeCache.get(url) == 0)
		{
			throw new IOException();
		}

		return sizeCache.get(url);
	}

	private ChunkReader getChipDataSource(String src, int index2, int src_length) throws IOException
	{
		DownloadTaskInfo ti;
		String path = getChipPath(src, index2);

		if (FileUtils.isFilePath(path))
		{
			cacheNextChips(src, index2, src_length);
			return new ChipFileReader(path);
		}
		else //read from server
		{
			synchronized (VideoChipCache.class)
			{
				ti = TaskRegistry.getInstance().getTask(path);
				// A new task replaces one that has stopped.
				if (ti == null || !ti.getDownload().isRunning())
				{
					ti = createChipTask(src, path, index2);
					TaskRegistry.getInstance().addTask(ti);
				}
			}
			cacheNextChips(src, index2, src_length);
			// The task is itself the reader, serving bytes from its chip file or temporary file as
			// they arrive.
			return (ChipDownloadTask) ti.getDownload();
		}
	}

	/**
	 * The name is the MD5 of the source URL, an underscore and the chip index; a missing cache
	 * directory throws IOException.
	 */
	private String getChipPath(String src, int index) throws IOException
	{
		File cacheDir = StorageDirs.getAdVideoDir();
		if (cacheDir == null) throw new IOException();

		int chip = getChipIndex(index);
		String md5 = Md5Util.md5HexOfString(src);
        StringBuilder buf = new StringBuilder();
		buf.append(md5).append("_").append(chip);

		return new File(cacheDir, buf.toString()).getAbsolutePath();
	}

	private int getChipIndex(int offset)
	{
		int chipIndex = offset / CHIP_SIZE;
		return chipIndex;
	}

	/**
	 * A start of -1 marks a request without a range, which is answered with the whole source from
	 * byte 0.
	 */
	private boolean serveRequest(String src, String dest, OutputStream out, int start, int end) throws IOException
    {
        boolean serveConent = start == -1;
        if (serveConent)
        {
            start = 0;
        }

        int src_length = getContentLength(src);

        if (serveConent)
        {
            writeFromStart(src, out, src_length);
        }
        else
        {
            writeFromOffset(src, out, src_length, start);
        }

        return true;
    }

	/**
	 * 播放，seek到0秒
	 */
	private void writeFromStart(String src, OutputStream out, int src_length) throws IOException
	{
		// Each pass reads at most 32 KB without crossing a chip boundary; e.g. index 2,100,000 is
		// chip 1 at offset 2,848, so len is 32,768.
		int perReadSize = 32 * 1024;

		ClientHandler.writeHeader(out, src_length, "video/mpeg4");
		byte[] buffer = new byte[perReadSize];
		int readSize = 0;
		int index = 0;
		int last_index = -1;
		ChunkReader ds = null;
		try
		{
			while (index < src_length)
			{
				int curr = getChipIndex(index);

				// A -1 from the last read also triggers a fresh lookup, which can swap a finished
				// download for its completed chip file.
				if (last_index != curr || readSize == -1)
				{
					// Only file readers are closed here, because closing a download task cancels
					// its request.
					if (ds instanceof ChipFileReader)
						ds.close();
					ds = getChipDataSource(src, index, src_length);
					last_index = curr;
				}

				int offset = index % CHIP_SIZE;
				int len = CHIP_SIZE - offset;
				if (len > perReadSize)
					len = perReadSize;

				if (ds != null)
				{
					readSize = ds.read(buffer, offset, len);
					if (readSize > 0)
					{
						out.write(buffer, 0, readSize);
						index += readSize;
					}
				}
			}
			if (ds instanceof ChipFileReader)
				ds.close();
		}
		catch (Exception ignored)
		{
			// Failures end the response silently; here even a download task is closed, cancelling
			// its download.
			if (ds != null)
				ds.close();
		}
		out.close();
	}

	/**
	 * seek到指定位置
	 */
	private void writeFromOffset(String src, OutputStream out, int src_length, int index2) throws IOException
	{
		int perReadSize = 32 * 1024;
		int start = index2;
		// Example: length 5,000,000 from offset 3,000,000 announces bytes 3,000,000 to 4,999,999,
		// a body of 2,000,000.
		ClientHandler.writeRangeHeader(out, src_length - start, "video/mpeg4", index2, src_length - 1, src_length);
		byte[] buffer = new byte[perReadSize];

		int last_index = -1;
		int readSize = 0;
		int index = index2;
		ChunkReader ds = null;
		try
		{
			while (index < src_length)
			{
				int curr = getChipIndex(index);

				if (last_index != curr || readSize == -1)
				{
					if (ds instanceof ChipFileReader)
						ds.close();
					ds = getChipDataSource(src, index, src_length);
					last_index = curr;
				}

				int offset = index % CHIP_SIZE;
				int len = CHIP_SIZE - offset;
				if (len > perReadSize)
					len = perReadSize;

				if (ds != null)
				{
					readSize = ds.read(buffer, offset, len);
					if (readSize > 0)
					{
						out.write(buffer, 0, readSize);
						index += readSize;
					}
				}
			}
			if (ds instanceof ChipFileReader)
				ds.close();
		}
		catch (Exception ignored)
		{
			if (ds != null)
				ds.close();
		}
		out.close();
	}

	/**
	 * Returns 0 when the size file is missing or its first line is not a number.
	 */
	public int readCachedLength(String video)
	{
		File cacheFile = StorageDirs.getSizeCacheFile(video);
		if (cacheFile != null && cacheFile.exists())
		{
			BufferedReader br = null;
			int length = 0;
			try
			{
				br = new BufferedReader(new FileReader(cacheFile));
				String value = br.readLine();
				length = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				return 0;
			}
			finally
			{
				if (br != null)
				{
					try
					{
						br.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			return length;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public boolean handleRequest(OutputStream out, String uri, int start, int end) throws IOException
	{
		String src = null;
		Uri uriInfo = Uri.parse(uri);
		String paramSrc = uriInfo.getQueryParameter("path");
		if (paramSrc != null && !paramSrc.equals(""))
		{
			src = paramSrc;
		}

		if (src == null)
		{
			ClientHandler.writeNotFound(out, uri);
			return false;
		}
		else
		{
			// Builds a chip path only to fail early with IOException when the cache directory is
			// unavailable.
			String dest = getChipPath(src, start);
			return serveRequest(src, dest, out, start, end);
		}
	}

	@Override
	public boolean isOpen()
	{
		return true;
	}

	@Override
	public boolean supportsRange()
	{
		return true;
	}


	public void saveContentLength(String video, int length)
	{
		BufferedWriter bw = null;
		try
		{
			File cacheFile = StorageDirs.getSizeCacheFile(video);
			bw = new BufferedWriter(new FileWriter(cacheFile));
			bw.write(String.valueOf(length));
		}
		catch (Exception e)
		{

		}
		finally
		{
			if (bw != null)
			{
				try
				{
					bw.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
