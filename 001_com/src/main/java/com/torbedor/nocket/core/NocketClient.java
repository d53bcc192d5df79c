/*
 * Keeps one push connection per process, identified by a numeric device id that is stored in a
 * cache file, in a second file path and in preferences. connect fetches an id over HTTP when none
 * is stored, asks the route service for a host:port and opens a blocking SocketChannel. It then
 * reads the meta frame, sends the auth frame and drains offline messages, in that order, before
 * ready turns true. Frames in both directions carry a 2-byte unsigned length before the body, and
 * sendAsync posts writes to the Handler given to connect.
 */
package com.torbedor.nocket.core;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.NocketContext;
import app.core.DataReader;
import app.core.DataWriter;
import app.core.HttpRequest;
import app.core.PushConnectionListener;
import app.core.Logger;
import app.core.MessageIdHistory;
import app.core.MessageInfo;
import app.core.NocketPushAgent;
import app.core.PacketParser;
import app.core.ProtocolMessages;
import app.core.WsPackets;

public class NocketClient {

	private static final String TAG = NocketClient.class.getSimpleName();

	private static final int PROTOCOL_TYPE = 1;

	private static final String HOST = "push-gateway.example";

	private static final int PORT = 8082;

	public static final String CACHE_TAG = "k12_nocket";

	private static final String DEVICE_MODEL = Build.MODEL;

	static {
		// Set in the static initializer so the property is in place before this class resolves any
		// host for HTTP or for the socket.
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	private String buildUrl(String path) {
		return String.format("http://%s:%s%s", HOST, PORT, path);
	}

	private static final String PRODUCT_ID = "ireader-k12";

	private static final String DEVICE_ID_KEY = "device_id";

	/**
	 * The instance is built when Holder is first initialized, on the first getInstance call; the
	 * constructor then loads the stored device id.
	 */
	public static class Holder {
		private static NocketClient instance = new NocketClient();

		private Holder() {}

		public static NocketClient getInstance() {
			return instance;
		}
	}

	public static NocketClient getInstance() {
		return Holder.getInstance();
	}

	private long deviceId;

	private List<PushConnectionListener> listeners = new ArrayList<PushConnectionListener>();

	public Handler handler = null;

	/**
	 * optLong yields 0 when the reply has no device_id, which leaves the id unset, so the next
	 * connect fetches again.
	 */
	private long fetchDeviceId() {
		JSONObject json = HttpRequest.get(buildUrl("/api/id/device")).execute();
		return json.optLong("device_id");
	}

	/**
	 * The server's first frame must be type 2. Its heartbeat period is stored through the cache,
	 * with 180 reported to listeners as the old value when none is cached yet.
	 */
	private void readMeta() {
		DataReader p = this.readPacket();
		if (p == null || p.getType() != 2) {
			throw new NocketException("read meta error");
		}
		WsPackets.Meta m = (WsPackets.Meta) p;
		Logger.info("readMeta:" + m.getHeartbeatPeriod());
		PrefStore.getInstance().putCachedLong(PrefStore.KEY_HEART_BEAT_PERIOD, m.getHeartbeatPeriod(), 180);
	}

	/**
	 * The "addr" string is expected as host:port; a reply without ok set to true aborts with the
	 * server's reason.
	 */
	private String getRoute() {
		JSONObject json = HttpRequest.get(buildUrl("/api/route/hash")).addQueryParam("did", getDeviceId()).addQueryParam("pid", PRODUCT_ID).execute();
		Logger.info("getRoute:" + json);
		if (!json.optBoolean("ok")) {
			throw new NocketException(String.format("get route error: %s", json.optString("reason")));
		}
		return json.optString("addr");
	}

	/**
	 * Builds three arrays aligned by index, so entry i of each describes message i; two messages
	 * give arrays of length 2 and a count of 2. The ack is queued on the handler, not written
	 * here.
	 */
	private void sendAcks(List<MessageInfo> messages) {
		long[] jobIds = new long[messages.size()];
		long[] ids = new long[messages.size()];
		String[] tags = new String[messages.size()];
		for (int i = 0; i < messages.size(); i++) {
			MessageInfo im = messages.get(i);
			jobIds[i] = im.getJobId();
			ids[i] = im.getId();
			tags[i] = im.getTag();
		}
		sendAsync(new ProtocolMessages.MessageAckMessage(PRODUCT_ID, messages.size(), jobIds, ids, tags));
	}

	/**
	 * Written synchronously on the calling thread, after readMeta and before readOffline.
	 */
	private void authorize() {
		Logger.info("authorize deviceId:" + deviceId);
		this.sendPacket(new ProtocolMessages.Auth(PROTOCOL_TYPE, PRODUCT_ID, deviceId, NocketContext.getInstance().getChannelId(), NocketContext.getInstance().getVersionId(), DEVICE_MODEL));
	}

	/**
	 * Loops until a type 4 frame ends the offline batch. Type 3 frames are collected, a type 1
	 * error with code 1 clears the stored id and aborts, and null results and other types are
	 * skipped. The only other way out is readPacket throwing.
	 */
	private void readOffline() {
		Logger.info("readOffline:");
		List<MessageInfo> list = new ArrayList<MessageInfo>();
		while (true) {
			DataReader p = this.readPacket();
			if (p == null) continue;
			if (p.getType() == 1) {
				WsPackets.ErrorResponse r = (WsPackets.ErrorResponse) p;
				if (r.getCode() == 1) {
					resetDeviceId();
					throw new NocketException("device id illegal");
				}
			}
			if (p.getType() == 3) {
				WsPackets.Message2 m = (WsPackets.Message2) p;
				list.add(m.getMessage());
			}
			if (p.getType() == 4) {
				// Every collected message is acked, duplicates included, but listeners receive
				// only those MessageIdHistory reports as new. onStop then goes to each listener
				// even when the batch was empty.
				if (!list.isEmpty()) {
					sendAcks(list);
					List<MessageInfo> list2 = new ArrayList<MessageInfo>();
					for (MessageInfo im : list) {
						if (MessageIdHistory.getInstance().isNew(im))
							list2.add(im);
					}
					if (!list2.isEmpty()) {
						for (PushConnectionListener l : listeners)
							l.onMessages(list2);
					}
				}
				for (PushConnectionListener l : listeners)
					l.onStop();
				break;
			}
		}
	}

	/**
	 * Lines are joined with no separator. A missing file gives "", and a read error keeps whatever
	 * was read before it.
	 */
	private String readFile(String p) {
		String content = "";
		File file = new File(p);
		if (file.exists()) {
			FileReader fileReader = null;
			BufferedReader reader = null;
			try {
				fileReader = new FileReader(file);
				reader = new BufferedReader(fileReader);
				String line;
				while ((line = reader.readLine()) != null)
					content += line;
			} catch (Exception e) {
				Logger.logErrorWithMessage(TAG, e);
			} finally {
				if (fileReader != null) {
					try {
						fileReader.close();
					} catch (Throwable t) {
						Logger.logErrorWithMessage(TAG, t);
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (Throwable t) {
						Logger.logErrorWithMessage(TAG, t);
					}
				}
			}
		}
		return content;
	}

	private void writeFile(String p, String s) {
		BufferedWriter writer = null;
		try {
			File file = new File(p);
			FileWriter fileWriter = new FileWriter(file);
			writer = new BufferedWriter(fileWriter);
			writer.write(s);
			writer.flush();
		} catch (Exception e) {
			Logger.logErrorWithMessage(TAG, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					Logger.logErrorWithMessage(TAG, e);
				}
			}
		}
	}

	private String getCacheDirPath(Context context) {
		// A cache directory is a directory on the primary storage that is
		// dedicated to storing cache files accessible to the system.
		File cachePath;
		// The external cache is used when storage is mounted or not removable. If that directory
		// is unavailable, the path is built by hand under the external storage root, falling back
		// to "/sdcard".
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
			try {
				cachePath = context.getExternalCacheDir();
			} catch (Throwable t) {
				cachePath = null;
			}
			if (cachePath == null) {
				String dir;
				try {
					dir = Environment.getExternalStorageDirectory().toString();
				} catch (Throwable tt) {
					Logger.logErrorWithMessage(TAG, tt);
					dir = "/sdcard";
				}
				cachePath = new File(dir + "/Android/data/" + context.getPackageName() + "/cache");
			}
		} else cachePath = context.getCacheDir();
		if (!cachePath.exists())
			cachePath.mkdirs();
		return cachePath.getAbsolutePath();
	}

	private String getDeviceIdCachePath() {
		Context context = NocketContext.getInstance().getContext();
		// The package name's hash is appended to the file name, so different packages normally use
		// different files.
		return getCacheDirPath(context) + File.separator + DEVICE_FILE_NAME + context.getPackageName().hashCode();
	}

	public static final String DEVICE_FILE_NAME = ".nocket_device";

	public static String getDeviceIdPath() {
		return NocketContext.getInstance().getDeviceIdPath();
	}

	/**
	 * Sources are tried in order until one is non-empty: the cache file, then the path from
	 * NocketContext, then the preferences entry.
	 */
	private String getDeviceJson() {
		String s = readFile(getDeviceIdCachePath());
		if (TextUtils.isEmpty(s))
			s = readFile(getDeviceIdPath());
		if (TextUtils.isEmpty(s)) {
			s = PrefStore.getInstance().getString3(PrefStore.KEY_SOCKET_TOKEN, "");
		}
		return s;
	}

	/**
	 * Missing or unparsable JSON leaves deviceId at 0, which makes connect fetch a new one.
	 */
	private void loadDeviceId()
	{
		try {
			String json = getDeviceJson();
			if (!TextUtils.isEmpty(json)) {
				JSONObject object = new JSONObject(json);
				deviceId = object.optLong(DEVICE_ID_KEY);
			}
		} catch (Exception e) {
			Logger.logErrorWithMessage(TAG, e);
		}
	}

	/**
	 * Writes the same JSON to all three places getDeviceJson reads from, so any one surviving copy
	 * restores the id.
	 */
	private void saveDeviceId()
	{
		try {
			JSONObject device = new JSONObject();
			device.put(DEVICE_ID_KEY, deviceId);
			PrefStore.getInstance().putString(PrefStore.KEY_SOCKET_TOKEN, device.toString());
			writeFile(getDeviceIdCachePath(), device.toString());
			writeFile(getDeviceIdPath(), device.toString());
		} catch (Exception e) {
			Logger.logErrorWithMessage(TAG, e);
		}
	}

	private boolean ready = false;

	private SocketChannel channel;

	private NocketClient() {
		this.loadDeviceId();
	}

	public static String getTag() {
		return TAG;
	}

	/**
	 * Persisting 0 forces the next connect to request a fresh id.
	 */
	public void resetDeviceId() {
		this.deviceId = 0l;
		this.saveDeviceId();
	}

	public void addListener(PushConnectionListener p) {
		listeners.add(p);
	}

	public void sendAck(MessageInfo p) {
		List<MessageInfo> list = new ArrayList<MessageInfo>();
		list.add(p);
		this.sendAcks(list);
	}

	public void disconnect() {
		try {
			if (channel != null && channel.isOpen())
				channel.close();
			MessageIdHistory.getInstance().save();
		} catch (Throwable e) {
			Logger.logErrorWithMessage(TAG, e);
		}
	}

	public void connect(Handler handler) {
		this.handler = handler;
		try {
			// ready is cleared first and set only after every step succeeds. Any failure,
			// including a route string without a port, surfaces as a NocketException with ready
			// still false.
			ready = false;
			if (deviceId == 0) {
				deviceId = fetchDeviceId();
				saveDeviceId();
				NocketPushAgent.getInstance().setCid(getDeviceId());
			}

			String hostAndPort[] = getRoute().split(":");
			channel = SocketChannel.open(new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])));
			readMeta();
			authorize();
			readOffline();
			ready = true;
		} catch (Throwable e) {
			throw new NocketException("connect to comet error " + e);
		}
	}

	public void close() {
		ready = false;
		disconnect();
	}

	public String getDeviceId() {
		return deviceId > 0 ? String.valueOf(deviceId) : "";
	}

	public boolean isChannelConnected() {
		return (channel != null && channel.isConnected());
	}

	public boolean isReady() {
		return ready;
	}

	// Each frame is a 2-byte unsigned length followed by the packet body
	public DataReader readPacket() {
		// The loops repeat because a channel read may return fewer bytes than asked for; a read of
		// -1 means the peer closed.
		ByteBuffer size = ByteBuffer.allocate(2);
		try {
			while (size.position() < 2) {
				int bytesRead = channel.read(size);
				if (bytesRead < 0)
					throw new NocketException("socket closed when reading");
			}
		} catch (Throwable t) {
			throw new NocketException("read socket error");
		}
		try {
			((Buffer) size).flip();
			// Masking makes the length unsigned: bytes 0x80 0x01 read as -32767 and become 32769,
			// so bodies of up to 65535 bytes fit.
			int n = size.getShort() & 0xFFFF;
			ByteBuffer data = ByteBuffer.allocate(n);
			while (data.position() < n) {
				int bytesRead = channel.read(data);
				if (bytesRead < 0)
					throw new NocketException("socket closed when reading");
			}
			((Buffer) data).flip();
			// A null result from the parser is returned without read being called; each caller
			// decides what null means.
			DataReader re = PacketParser.parse(data);

			if(re!=null)
				re.read();
			return re;
		} catch (Throwable t) {
			throw new NocketException("read socket error");
		}
	}

	/**
	 * Needs the Handler set by connect. A failed write is logged, and the error callback is posted
	 * as a separate task on the same handler.
	 */
	public void sendAsync(final DataWriter w) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					sendPacket(w);
				} catch(Exception e) {
					Logger.logErrorWithMessage(NocketClient.getTag(), e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							SocketThreadManager.getInstance().onSendDataPkgError();
						}
					});
				}
			}
		});
	}

	public void sendPacket(DataWriter w) {
		if (!this.isChannelConnected())
			throw new NocketException("socket is not connected when write");

		// The whole frame is built in one 65536-byte buffer: a 2-byte length slot, the type, the
		// command id, then the body written by the DataWriter.
		ByteBuffer b = ByteBuffer.allocate(65536);

		// length placeholder, filled in once the body is written
		b.putShort((short) 0);
		b.put(w.type());
		b.put(w.commandId());
		w.setOut(b);
		w.write();

		// The length excludes its own 2 bytes: a 1-byte type, a 1-byte command and a 10-byte body
		// leave the position at 14, and 12 is stored.
		b.putShort(0, (short) (b.position() - 2));
		((Buffer) b).flip();
		try {
			channel.write(b);
			Logger.debug("write success " + this + " getName:" + Thread.currentThread().getName() + " id:"
                    + Thread.currentThread().getId());
		} catch (IOException e) {
			throw new NocketException("write socket error");
		}
	}

}
