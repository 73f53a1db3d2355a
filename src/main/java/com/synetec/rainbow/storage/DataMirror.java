/*
 * Keeps a disk cache in two files: path.dx holds a sequence of Records and path.iso holds their
 * data back to back. prepare must run first; it loads the index into a concurrent map and trims
 * the oldest data down to maxSize. Accessers are then handed out to share the files, map, lock and
 * running flag. release stops all of them at once.
 */
package com.synetec.rainbow.storage;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataMirror {

	private static final String TAG = "DataMirror";

	public static final String DX_EXT = ".dx";
	public static final String ISO_EXT = ".iso";

	private final String path;
	/**
	 * The limit applies only during prepare; pushes may grow the files past it until the next
	 * prepare. It defaults to 1 MiB.
	 */
	private final long maxSize;

	private RandomAccessFile dxchannel = null;
	private RandomAccessFile isochannel = null;

	private Map<String, Record> recordMap = new ConcurrentHashMap<String, Record>();

	private Object writeLocker = new Object();

	private AtomicBoolean runable = new AtomicBoolean(false);

	public DataMirror(String path, long maxSize) {
		this.path = path;
		this.maxSize = maxSize;
	}

	public DataMirror(String path) {
		this.path = path;
		this.maxSize = 1024 * 1024;
	}

	/**
	 * Calling prepare twice throws IllegalAccessError. A missing file leaves its channel null.
	 */
	public void prepare() {
		if (runable.get()) {
			throw new IllegalAccessError("DataMirror:" + path + " has inited...");
		}

		new File(path).getParentFile().mkdirs();

		File dxdest = new File(path + DX_EXT);

		try {
			dxchannel = new RandomAccessFile(dxdest, "rw");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		File isodest = new File(path + ISO_EXT);

		try {
			isochannel = new RandomAccessFile(isodest, "rw");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		List<Record> reocords = new LinkedList<Record>();

		long length = 0;
		try {
			// Records are read in order until the index ends, and a later record for a URL
			// replaces an earlier one in the map.
			while (dxchannel.getFilePointer() < dxchannel.length()) {
				Record record = new Record();
				record.read(dxchannel);
				reocords.add(record);
				length += record.getLength();
				recordMap.put(record.getUrl(), record);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// This must be set before freeMemory, which returns early while not running.
		runable.set(true);
		freeMemory(reocords, length);
	}

	/**
	 * Drops records from the front of the index, which are the earliest written and lie first in
	 * the data file, until the total is at most maxSize. Example: 600K, 300K and 400K against a
	 * 1024K limit: the 600K record is dropped, leaving 700K, and offset becomes 600K.
	 */
	private void freeMemory(List<Record> reocords, long length) {
		if (false == runable.get()) {
			return;
		}
		if (reocords.isEmpty()) {
			return;
		}

		Iterator<Record> records = reocords.iterator();
		Record rd = null;
		long offset = 0;
		while (length > maxSize && records.hasNext()) {
			rd = records.next();
			offset += rd.getLength();
			length -= rd.getLength();
			records.remove();
			recordMap.remove(rd.getUrl(), rd);
			Log.d(TAG,"free:" + rd.getUrl()+" size:"+rd.getLength());
		}

		// If nothing was dropped, both files stay as they are.
		if(offset<=0) return;
		
		try {
			// the kept records move to the front of the file, which then ends after them
			FileChannel channel = isochannel.getChannel();
			// The whole surviving data is held in memory at once while it is shifted.
			ByteBuffer kept = ByteBuffer.allocate((int) (channel.size() - offset));
			channel.read(kept, offset);
			kept.flip();
			channel.write(kept, 0);
			channel.truncate(kept.limit());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The index is rebuilt from scratch with every kept offset reduced by the dropped bytes,
		// so in the example 600K becomes 0.
		File dxdest = new File(path + DX_EXT);
		dxdest.delete();

		try {
			dxchannel = new RandomAccessFile(dxdest, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		records = reocords.iterator();

		while (records.hasNext()) {
			rd = records.next();
			rd.setOffset(rd.getOffset() - offset);
			try {
				rd.write(dxchannel);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(TAG, rd.getUrl()+" offset:"+rd.getOffset());
		}

	}

	/**
	 * Each call returns a new Accesser over the same shared state. It must follow prepare, or
	 * isochannel is null.
	 */
	public Accesser accesser() {
		return new Accesser(dxchannel, isochannel.getChannel(), recordMap, writeLocker, runable);
	}

	/**
	 * Clearing the flag makes existing Accessers ignore pushes and return null from pull. A second
	 * release throws.
	 */
	public void release() {
		if (false == runable.get()) {
			throw new IllegalAccessError("DataMirror:" + path + " not inited...");
		}
		runable.set(false);
		try {
			dxchannel.close();
			isochannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
