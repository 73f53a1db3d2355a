/*
 * Holds one index entry, a url with the offset and length of its bytes. It is written and read as
 * writeUTF's length-prefixed string followed by two 8-byte longs, so an entry takes 18 bytes plus
 * the url's encoded length.
 */
package com.synetec.rainbow.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One entry of the .dx index: where a url's bytes stand in the .iso file.
 */
public class Record {

	public Record() {
	}

	public Record(String url, long offset, long length) {
		this.url = url;
		this.offset = offset;
		this.length = length;
	}

	private String url = null;
	private long offset = 0;
	private long length = 0;

	/**
	 * Appends this entry at the end of the index file.
	 */
	public void write(RandomAccessFile file) throws IOException {
		// Appending ignores the file pointer, so the pointer can be anywhere before a write.
		file.seek(file.length());
		file.writeUTF(url);
		file.writeLong(offset);
		file.writeLong(length);
	}

	/**
	 * Reads one entry at the index file's current position.
	 */
	public void read(RandomAccessFile file) throws IOException {
		url = file.readUTF();
		offset = file.readLong();
		length = file.readLong();
	}

	public String getUrl() {
		return url;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getLength() {
		return length;
	}
}
