/*
 * Reads and writes URL-keyed blobs in a DataMirror's data file and appends each blob's Record to
 * the index file. All state (channels, map, lock, running flag) is shared with the DataMirror that
 * created it. Once that mirror is released, every call does nothing or returns null.
 */
package com.synetec.rainbow.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Accesser {

	private final RandomAccessFile dxchannel;
	private final FileChannel isochannel;

	private final Map<String, Record> recordMap;
	private final Object writeLocker;
	/**
	 * Shared flag, cleared by DataMirror.release.
	 */
	private final AtomicBoolean runable;

	public Accesser(RandomAccessFile dxchannel, FileChannel isochannel, Map<String, Record> recordMap,
			Object writeLocker, AtomicBoolean runable) {
		this.dxchannel = dxchannel;
		this.isochannel = isochannel;
		this.recordMap = recordMap;
		this.writeLocker = writeLocker;
		this.runable = runable;
	}

	/**
	 * The buffer must begin with an 8-byte length; only the bytes after it are written. The stored
	 * length is that header value, not the number of bytes written. An existing URL is replaced,
	 * and its old bytes stay in the file.
	 */
	public void push(String url, ByteBuffer buffer) {
		if (false == runable.get()) {
			return;
		}
		synchronized (writeLocker) {
			try {
				// new data is always appended at the end of the data file
				long offset = isochannel.size();
				isochannel.position(offset);
				// the buffer starts with its payload length
				long length = buffer.getLong();
				isochannel.write(buffer);
				Record record = new Record(url, offset, length);
				record.write(dxchannel);
				recordMap.put(url, record);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean contains(String url) {
		return this.recordMap.containsKey(url);
	}

	/**
	 * A URL already cached is skipped without reading or closing the stream. The check sits
	 * outside the lock, so two concurrent pushes of one URL can both append.
	 */
	public void push(String url, InputStream is) {
		if (false == runable.get()) {
			return;
		}
		if (recordMap.containsKey(url)) {
			return;
		}
		synchronized (writeLocker) {
			try {
				long offset = isochannel.size();
				isochannel.position(offset);
				long length = 0;
				byte[] arr = new byte[1024 * 30];
				int len = 0;
				
				while ((len = is.read(arr)) != -1) {
					ByteBuffer buffer = ByteBuffer.wrap(arr, 0, len);
					isochannel.write(buffer);
					// The length is counted while copying, so the size does not need to be known
					// in advance.
					length += len;
				}
				
				Record record = new Record(url, offset, length);
				// The index entry is appended only after all data is written, so an I/O error
				// leaves no record pointing at partial data.
				record.write(dxchannel);
				recordMap.put(url, record);
				is.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public ByteBuffer pull(String url) {
	
		if(runable.get()==false || recordMap.containsKey(url)==false) {
			return null;
		}
		
		Record record = recordMap.get(url);
		long offset = record.getOffset();
		long length = record.getLength();
		
		// The length must fit in an int, because it is used as the buffer capacity.
		if (offset < 0 || length < 0 || length > Integer.MAX_VALUE) {
			return null;
		}
		
		ByteBuffer buffer = null;
		
		synchronized (writeLocker) {
			try {
				// This compares with a subtraction to avoid overflowing offset+length. Example:
				// offset 100, length 50, size 120 gives 100 > 70, so null is returned.
				if (offset > isochannel.size() - length) {
					return null;
				}
				buffer = ByteBuffer.allocate((int) length);
				isochannel.position(offset);
				// The returned buffer is not flipped; callers read it through array().
				isochannel.read(buffer);
			} catch (IOException e) {
				e.printStackTrace();
				buffer = null;
			}
		}
		
		return buffer;
	}
}
