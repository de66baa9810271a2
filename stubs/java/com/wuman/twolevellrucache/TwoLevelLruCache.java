/*
 * Stand-in for the twolevellrucache library, which no registry serves: a small working cache
 * with a memory level (android.util.LruCache, counted in entries) over a disk level (Jake
 * Wharton's DiskLruCache), so that what is put survives a restart. Only the members the app
 * calls are here.
 */
package com.wuman.twolevellrucache;

import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TwoLevelLruCache<V> {

    /** Turns a value into bytes on disk and back. */
    public interface Converter<T> {
        T from(byte[] bytes) throws IOException;

        void toStream(T o, OutputStream bytes) throws IOException;
    }

    private final File directory;
    private final int appVersion;
    private final long maxSizeDisk;
    private final Converter<V> converter;
    private final LruCache<String, V> memory;
    private DiskLruCache disk;

    public TwoLevelLruCache(File directory, int appVersion, int maxSizeMem, long maxSizeDisk,
            Converter<V> converter) throws IOException {
        this.directory = directory;
        this.appVersion = appVersion;
        this.maxSizeDisk = maxSizeDisk;
        this.converter = converter;
        this.memory = new LruCache<String, V>(maxSizeMem);
        this.disk = DiskLruCache.open(directory, appVersion, 1, maxSizeDisk);
    }

    /** The value from memory, else from disk (then kept in memory), else null. */
    public synchronized V get(String key) {
        V value = memory.get(key);
        if (value != null) {
            return value;
        }
        try {
            DiskLruCache.Snapshot snapshot = disk.get(key);
            if (snapshot == null) {
                return null;
            }
            try (InputStream in = snapshot.getInputStream(0)) {
                value = converter.from(IOUtils.toByteArray(in));
            } finally {
                snapshot.close();
            }
        } catch (IOException e) {
            return null;
        }
        if (value != null) {
            memory.put(key, value);
        }
        return value;
    }

    public synchronized V put(String key, V value) throws IOException {
        V previous = memory.put(key, value);
        DiskLruCache.Editor editor = disk.edit(key);
        if (editor != null) {
            try {
                converter.toStream(value, editor.newOutputStream(0));
                editor.commit();
            } catch (IOException | RuntimeException e) {
                editor.abort();
                throw e;
            }
        }
        return previous;
    }

    public synchronized V remove(String key) {
        V previous = memory.remove(key);
        try {
            disk.remove(key);
        } catch (IOException e) {
            // the entry stays on disk; nothing else to undo
        }
        return previous;
    }

    /** Empties both levels; the disk level starts again, empty, in the same directory. */
    public synchronized void evictAll() throws IOException {
        memory.evictAll();
        disk.delete();
        disk = DiskLruCache.open(directory, appVersion, 1, maxSizeDisk);
    }

    public synchronized void flush() throws IOException {
        disk.flush();
    }

    public int sizeMem() {
        return memory.size();
    }

    public long sizeDisk() {
        return disk.size();
    }
}
