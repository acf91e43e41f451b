package com.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The commands the app sends to the device, each one JSON object with its name under "cmd"
 * (MessageService describes the wire format). The device's reply repeats the command's fields.
 * File types: 0 record, 1 protected record, 2 picture, 4 record thumbnail, 5 protected thumbnail.
 */
public class DeviceCommand {

	private static JSONObject command(String name, Object... fields) {
		JSONObject command = new JSONObject();
		try {
			command.put("cmd", name);
			for (int i = 0; i < fields.length; i += 2) {
				command.put((String) fields[i], fields[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return command;
	}

	/** The index of the list MessageService.setIndexfileTag chose. */
	public JSONObject GetIndexFile(int kind) {
		return command("GetIndexFile", "kind", kind);
	}

	/** The list of records (protocol 0). */
	public JSONObject GetVideoList() {
		return command("GetVideoList");
	}

	/** A file's bytes from pos on; the reply is broadcast with this tag. */
	public JSONObject downloadFile(String filename, long pos, int type, int method, int tag) {
		return command("downloadFile", "filename", filename, "pos", pos, "type", type, "method", method, "tag", tag);
	}

	public JSONObject DownloadFile(String filename, int pos, int type, int tag) {
		return command("DownloadFile", "filename", filename, "pos", pos, "type", type, "tag", tag);
	}

	public JSONObject DownloadFile(String filename, int pos, int type) {
		return DownloadFile(filename, pos, type, 0);
	}

	/** Opens a transfer session (again). */
	public JSONObject downloadFileStart(int method, int tag) {
		return command("downloadFileStart", "method", method, "tag", tag);
	}

	/** Ends or breaks off a transfer session. */
	public JSONObject downloadFileFinish(int method, int tag) {
		return command("downloadFileFinish", "method", method, "tag", tag);
	}

	/** Says that one file arrived. */
	public JSONObject DownloadFileFinish(String filename, int type, int tag) {
		return command("DownloadFileFinish", "filename", filename, "type", type, "tag", tag);
	}

	public JSONObject DownloadFileFinish(String filename, int type) {
		return DownloadFileFinish(filename, type, 0);
	}

	public JSONObject DeleteFile(String filename, int type) {
		return command("DeleteFile", "filename", filename, "type", type);
	}

	/** Asks the device to serve a file (live 0) over RTSP; the reply names the stream. */
	public JSONObject StreamVideo(String filename, int live, int type) {
		return command("StreamVideo", "filename", filename, "live", live, "type", type);
	}

	public JSONObject StreamVideoFinish(String filename) {
		return command("StreamVideoFinish", "filename", filename);
	}

	public JSONObject getHeartBeatByte() {
		return command("HeartBeat");
	}
}
