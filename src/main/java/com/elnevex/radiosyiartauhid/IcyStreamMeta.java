/*
 * Opens an HTTP connection that asks for ICY metadata, skips the icy-metaint count of audio bytes
 * and reads one metadata block. It then splits the block's StreamTitle at the first " - " into
 * artist and title. The connection is disconnected whether the read succeeds or throws.
 */
package com.elnevex.radiosyiartauhid;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the current StreamTitle from a station's ICY metadata. */
public class IcyStreamMeta {
	private String artist = "";
	private String title = "";

	public IcyStreamMeta(URL streamUrl) throws IOException {
		HttpURLConnection con = (HttpURLConnection) streamUrl.openConnection();
		con.setRequestProperty("Icy-MetaData", "1");
		try {
			String metaint = con.getHeaderField("icy-metaint");
			if (metaint == null)
				throw new IOException("No icy-metaint from " + streamUrl);
			DataInputStream in = new DataInputStream(con.getInputStream());
			in.skipBytes(Integer.parseInt(metaint));
			// The length byte counts 16-byte units, so a byte of 2 reads 32 bytes; a 0 gives an
			// empty block, no StreamTitle is found, and both fields stay empty.
			byte[] block = new byte[in.readUnsignedByte() * 16];
			in.readFully(block);
			String meta = new String(block, "UTF-8");

			int start = meta.indexOf("StreamTitle='");
			if (start < 0)
				return;
			start += "StreamTitle='".length();
			String streamTitle = meta.substring(start, meta.indexOf("';", start));
			// For "A - B" the dash is at 1, so artist is "A" and title is "B".
			int dash = streamTitle.indexOf(" - ");
			if (dash < 0) {
				title = streamTitle;
			} else {
				artist = streamTitle.substring(0, dash);
				title = streamTitle.substring(dash + 3);
			}
		} finally {
			con.disconnect();
		}
	}

	public String getArtist() {
		return artist;
	}

	public String getTitle() {
		return title;
	}
}
