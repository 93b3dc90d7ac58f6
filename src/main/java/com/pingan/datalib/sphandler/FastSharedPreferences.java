/*
 * Replaces SharedPreferences with one in-memory map per name, shared by every caller of get for
 * that name and loaded from a Java-serialized file on first use. Reads and edits work on the map
 * under the instance lock, so readers see an edit before it is saved. apply and commit both
 * snapshot the whole map and pass it to a single daemon writer thread; commit then waits for the
 * result. init must run before the first get of any name; otherwise that name starts empty without
 * reading its file.
 */
package com.pingan.datalib.sphandler;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * 轻量存储：每个名字一个内存 map（getAll 返回的就是它），编辑立即生效，apply 在后台写文件，commit 等文件写完。
 * 文件在 files/fast_sp/ 下，首次 get 时读入。
 */
public class FastSharedPreferences implements EnhancedSharedPreferences {
    /**
     * Instances are cached per name, so each name has one map and one file for the whole process.
     */
    private static final Map<String, FastSharedPreferences> sInstances = new HashMap<>();
    private static final ExecutorService sWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "FastSharedPreferences");
            // Marked as a daemon so the writer thread never keeps the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });
    private static Context sContext;

    private final String name;
    private final Map<String, Object> map;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Synchronized on the class, so two threads asking for the same name cannot create two
     * instances.
     */
    public static synchronized FastSharedPreferences get(String name) {
        FastSharedPreferences sp = sInstances.get(name);
        if (sp == null) {
            sp = new FastSharedPreferences(name);
            sInstances.put(name, sp);
        }
        return sp;
    }

    @SuppressWarnings("unchecked")
    private FastSharedPreferences(String name) {
        this.name = name;
        Map<String, Object> loaded = new HashMap<>();
        File file = sContext == null ? null : file();
        if (file != null && file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                loaded = (Map<String, Object>) in.readObject();
            } catch (Exception e) {
                // If the file cannot be read, the error is printed and the map starts empty; the
                // next save overwrites that file.
                e.printStackTrace();
            }
        }
        this.map = loaded;
    }

    private File file() {
        // Each name maps to one file; for example, "commons_param" maps to
        // files/fast_sp/commons_param.
        return new File(sContext.getFilesDir(), "fast_sp/" + name);
    }

    private boolean write(HashMap<String, Object> snapshot) {
        File file = file();
        // Creates the fast_sp directory on the first save.
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(snapshot);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies under the lock so the writer thread serializes a stable map while edits continue.
     */
    private synchronized HashMap<String, Object> snapshot() {
        return new HashMap<>(map);
    }

    private synchronized Object value(String key, Object defValue) {
        Object value = map.get(key);
        // A key never holds null, because put removes the key on null. So null always means absent
        // and yields the default.
        return value == null ? defValue : value;
    }

    @Override
    public Map<String, ?> getAll() {
        // Returns the live map rather than a copy, so it reflects later edits.
        return map;
    }

    @Override
    public String getString(String key, @Nullable String defValue) {
        return (String) value(key, defValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return (Set<String>) value(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        // If the key holds a value of another type, the cast throws ClassCastException, as with
        // platform preferences.
        return (Integer) value(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return (Long) value(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return (Float) value(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return (Boolean) value(key, defValue);
    }

    @Override
    public Serializable getSerializable(String key, @Nullable Serializable defValue) {
        return (Serializable) value(key, defValue);
    }

    @Override
    public synchronized boolean contains(String key) {
        return map.containsKey(key);
    }

    @Override
    public EnhancedEditor edit() {
        return new Editor();
    }

    /** 没有调用方监听变化 */
    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Change listeners are not supported; both registration methods throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    private class Editor implements EnhancedEditor {
        /**
         * Changes the shared map immediately. A null value removes the key, so putString(key,
         * null) behaves like remove(key).
         */
        private EnhancedEditor put(String key, Object value) {
            synchronized (FastSharedPreferences.this) {
                if (value == null) {
                    map.remove(key);
                } else {
                    map.put(key, value);
                }
            }
            return this;
        }

        @Override
        public EnhancedEditor putSerializable(String key, @Nullable Serializable value) {
            return put(key, value);
        }

        @Override
        public EnhancedEditor putString(String key, @Nullable String value) {
            return put(key, value);
        }

        @Override
        public EnhancedEditor putStringSet(String key, @Nullable Set<String> values) {
            // Stores a copy, so later changes to the caller's set are not saved.
            return put(key, values == null ? null : new HashSet<>(values));
        }

        @Override
        public EnhancedEditor putInt(String key, int value) {
            return put(key, value);
        }

        @Override
        public EnhancedEditor putLong(String key, long value) {
            return put(key, value);
        }

        @Override
        public EnhancedEditor putFloat(String key, float value) {
            return put(key, value);
        }

        @Override
        public EnhancedEditor putBoolean(String key, boolean value) {
            return put(key, value);
        }

        @Override
        public EnhancedEditor remove(String key) {
            return put(key, null);
        }

        @Override
        public EnhancedEditor clear() {
            synchronized (FastSharedPreferences.this) {
                // Clears the map immediately; like any edit, the change reaches disk only on apply
                // or commit.
                map.clear();
            }
            return this;
        }

        /** Writes go through one thread in order, so a commit never gets overwritten by an earlier apply. */
        private Future<Boolean> save() {
            // The snapshot is taken on the calling thread, so the write includes every edit made
            // before this call, including edits from other editors.
            final HashMap<String, Object> snapshot = snapshot();
            return sWriter.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return write(snapshot);
                }
            });
        }

        @Override
        public boolean commit() {
            try {
                // Blocks the caller until this write, and every write queued before it, finishes.
                // A failed or interrupted wait returns false.
                return save().get();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void apply() {
            // Returns immediately and discards the write result.
            save();
        }
    }
}
