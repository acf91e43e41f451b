package com.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dash.Const;
import com.util.MessageToast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's link to the device: one TCP socket to the device's command port, kept open (and
 * opened again when it drops) while the service runs. The screens send the commands that
 * DeviceCommand makes; each reply comes back as the broadcast the screens wait for, and file data
 * is written where setIndexfileTag and setDownloadFileType say, under the name that the reply
 * carries (the one given to setDownloadFile, also when two thumbnail requests cross).
 *
 * Wire format, both ways one JSON object per line (UTF-8, "\n"). The device's first line is
 * {"cmd":"hello","version":0|1}. A reply is the command with "status" added (low byte 0 on
 * success); a reply that carries file data also has "size" (the whole file), "pos" (where the
 * data starts) and "length", and that many bytes follow the line.
 */
public class MessageService extends Service {

	// The device's address: a setting (default SharedPreferences), the real camera by default.
	public static final String PREF_DEVICE_HOST = "DEVICE_HOST";
	public static final String PREF_COMMAND_PORT = "DEVICE_COMMAND_PORT";
	public static final String PREF_RTSP_PORT = "DEVICE_RTSP_PORT";

	public static String RECORD_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/record";
	public static String PIC_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/pic";
	public static String PROTECT_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/protect";
	// Thumbnails of the records downloaded to the phone, beside them as FileManagerActivity expects.
	public static String RECORD_FILE_THUMBNAIL = Const.PHONE_RECORD_THUMBNAIL_PATH;
	static String PROTECT_PATH = Const.download_path + "/protect";

	/** Where data goes, by setDownloadFileType: 0 record, 1 protected record, 2 picture, 3-7 thumbnails. */
	static final String[] FOLDERS = { Const.PHONE_RECORD_PATH, PROTECT_PATH, Const.PHONE_SNAPSHOT_PATH,
			PIC_THUMBNAILPICTURE_TEMP, RECORD_THUMBNAILPICTURE_TEMP, RECORD_FILE_THUMBNAIL,
			PROTECT_PATH + "/thumbnail", PROTECT_THUMBNAILPICTURE_TEMP };

	// A transfer that ended before the whole file arrived; the broadcast carries "pos".
	static final int STATUS_INTERRUPTED = 0x10F011;

	private volatile boolean running;
	// A transfer broke with the link: commands sent meanwhile wait for the next connection.
	private volatile boolean reconnecting;
	private volatile Socket socket;
	private InputStream input;
	private ExecutorService writer;

	private volatile int indexTag = 102;
	private volatile String downloadFile = "";
	private volatile boolean resume;
	private volatile int downloadType;
	private volatile boolean continueFlag;

	public class ServiceBinder extends Binder {
		public MessageService getService() {
			return MessageService.this;
		}
	}

	public static String getDeviceHost(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DEVICE_HOST, "192.168.99.1");
	}

	/** key: PREF_COMMAND_PORT (default 8000) or PREF_RTSP_PORT (default 554). */
	public static int getDevicePort(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, key.equals(PREF_RTSP_PORT) ? 554 : 8000);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		writer = Executors.newSingleThreadExecutor();
		new Thread(link, "device link").start();
	}

	@Override
	public void onDestroy() {
		running = false;
		close();
		writer.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder();
	}

	/** Connects, reads the device's replies, and connects again a second after the link drops. */
	private final Runnable link = new Runnable() {
		public void run() {
			while (running) {
				try {
					Socket s = new Socket();
					try {
						s.connect(new InetSocketAddress(getDeviceHost(MessageService.this),
								getDevicePort(MessageService.this, PREF_COMMAND_PORT)), 3000);
						input = new BufferedInputStream(s.getInputStream());
						socket = s;
					} finally {
						reconnecting = false;
					}
					for (String line; (line = readLine()) != null;) {
						handle(new JSONObject(line));
					}
				} catch (IOException | JSONException e) {
					Log.d("MessageService", "device link: " + e);
				}
				close();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	};

	/**
	 * Hands the command to the writer thread; false when there is no link to the device and none
	 * is being made again after a broken transfer.
	 */
	public boolean send(String json) {
		if (!isSocketAlive() && !reconnecting) {
			return false;
		}
		String line = json;
		try {
			JSONObject command = new JSONObject(json);
			// A list request says which list it wants: the one setIndexfileTag chose.
			if (command.optString("cmd").startsWith("Get")) {
				line = command.put("index", indexTag).toString();
			}
		} catch (JSONException e) {
			return false;
		}
		final byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
		writer.execute(new Runnable() {
			public void run() {
				Socket s = socket;
				try {
					while (s == null && reconnecting && running) {
						Thread.sleep(50);
						s = socket;
					}
					if (s == null) {
						return;
					}
					OutputStream out = s.getOutputStream();
					out.write(bytes);
					out.flush();
				} catch (IOException e) {
					close();
				} catch (InterruptedException e) {
				}
			}
		});
		return true;
	}

	public boolean isSocketAlive() {
		Socket s = socket;
		return s != null && !s.isClosed();
	}

	/** Drops the link; the link thread connects again. */
	public void reconnect() {
		close();
	}

	private void close() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** The next list goes to Const.file_list_path unless setIndexfileTag says otherwise. */
	public void getList() {
		indexTag = 102;
	}

	/** 102: Const.file_list_path, 101: pic_file_index_path, 100: protect_file_index_path. */
	public void setIndexfileTag(int tag) {
		indexTag = tag;
	}

	public void setDownloadFile(String name, boolean resume) {
		downloadFile = name;
		this.resume = resume;
	}

	public void setDownloadFileType(int type) {
		downloadType = type;
	}

	public void setDownloadContinueFlag(boolean flag) {
		continueFlag = flag;
	}

	/** Deletes the partly downloaded record and the thumbnail kept beside it. */
	public void deleteRecordFile() {
		String name = downloadFile;
		new File(FOLDERS[downloadType], name).delete();
		int dot = name.lastIndexOf('.');
		new File(FOLDERS[downloadType == 1 ? 6 : 5], (dot < 0 ? name : name.substring(0, dot)) + ".jpg").delete();
	}

	/** Turns one reply of the device into the broadcast the screens wait for. */
	private void handle(JSONObject reply) throws IOException {
		String cmd = reply.optString("cmd");
		int status = reply.optInt("status", 1);
		int tag = reply.optInt("tag");
		Intent intent;
		if (cmd.equals("hello")) {
			Const.Current_version = reply.optInt("version");
			intent = new Intent("broadcast_socket_connect");
		} else if (cmd.equals("GetIndexFile") || cmd.equals("GetVideoList")) {
			String path = indexTag == 100 ? Const.protect_file_index_path
					: indexTag == 101 ? Const.pic_file_index_path : Const.file_list_path;
			long length = receive(reply, new File(path), false, false);
			if (MessageToast.isCommandSuccess(status) && length < reply.optLong("size")) {
				intent = new Intent("BROADCAST_GET_INDEX_FILE_FILE_FAIL").putExtra("status", STATUS_INTERRUPTED);
			} else if (cmd.equals("GetVideoList")) {
				intent = new Intent("BROADCAST_GET_VIDEO_LIST").putExtra("status", status);
			} else {
				sendBroadcast(new Intent("BROADCAST_SEED").putExtra("seed", reply.optInt("seed")));
				intent = new Intent("BROADCAST_GET_INDEX_FILE").putExtra("status", status)
						.putExtra("sdisfull", reply.optInt("sdisfull"));
			}
		} else if (cmd.equalsIgnoreCase("downloadFile")) {
			File file = new File(FOLDERS[downloadType], reply.optString("filename", downloadFile));
			long length = receive(reply, file, resume, downloadType <= 1);
			intent = new Intent("BROADCAST_DOWNLOAD_FILE").putExtra("tag", tag)
					.putExtra("filename", reply.optString("filename"));
			if (MessageToast.isCommandSuccess(status) && length < reply.optLong("size")) {
				status = STATUS_INTERRUPTED;
				// Only records resume: a picture or thumbnail that came short is asked for again whole.
				if (downloadType > 1) {
					file.delete();
				}
				// downloadFile takes a long position, DownloadFile an int one: each screen reads it back so.
				if (cmd.equals("downloadFile")) {
					intent.putExtra("pos", length);
				} else {
					intent.putExtra("pos", (int) length);
				}
			}
			intent.putExtra("status", status);
			if (reply.has("error")) {
				intent.putExtra("error", reply.optInt("error"));
			}
		} else if (cmd.equalsIgnoreCase("downloadFileFinish")) {
			intent = new Intent("BROADCAST_DOWNLOAD_FILE_FINISH").putExtra("status", status).putExtra("tag", tag)
					.putExtra("download_method", reply.optInt("method")).putExtra("filename", reply.optString("filename"));
		} else if (cmd.equals("downloadFileStart")) {
			intent = new Intent("BROADCAST_DOWNLOAD_FILE_START").putExtra("status", status).putExtra("tag", tag)
					.putExtra("download_method", reply.optInt("method")).putExtra("restart", continueFlag);
		} else if (cmd.equals("DeleteFile")) {
			intent = new Intent("BROADCAST_DELETE_FILE").putExtra("status", status);
		} else if (cmd.equals("StreamVideo")) {
			intent = new Intent("BROADCAST_STREAM_VIDEO").putExtra("status", status)
					.putExtra("filename", reply.optString("filename")).putExtra("live", reply.optInt("live"));
		} else {
			return;
		}
		sendBroadcast(intent);
	}

	/**
	 * Writes the bytes that follow a reply into file, appending or not, with percent broadcasts if
	 * asked; the file is closed before this returns. Returns the file's length, or -1 when no data
	 * came with the reply. When the link breaks on the way, the file keeps what came and the link
	 * is closed, to be made again.
	 */
	private long receive(JSONObject reply, File file, boolean append, boolean progress) throws IOException {
		if (!reply.has("length")) {
			return -1;
		}
		long length = reply.optLong("length");
		long size = Math.max(1, reply.optLong("size"));
		long from = reply.optLong("pos");
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file, append);
		try {
			byte[] buffer = new byte[16384];
			int shown = -1;
			for (long got = 0; got < length;) {
				int n;
				try {
					n = input.read(buffer, 0, (int) Math.min(buffer.length, length - got));
				} catch (IOException e) {
					n = -1;
				}
				if (n < 0) {
					reconnecting = running;
					close();
					break;
				}
				out.write(buffer, 0, n);
				got += n;
				int percent = (int) ((from + got) * 100 / size);
				if (progress && percent != shown) {
					shown = percent;
					sendBroadcast(new Intent("broadcast_download_percent").putExtra("percent", percent));
				}
			}
		} finally {
			out.close();
		}
		return file.length();
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = input.read()) != '\n';) {
			if (b < 0) {
				return null;
			}
			line.write(b);
		}
		return line.toString("UTF-8");
	}
}
