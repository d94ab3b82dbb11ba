/*
 * Wraps a plain SharedPreferences so every write is encrypted with one AES key and every read is
 * decrypted again; nothing is cached in memory. Reads go through open, writes through the inner
 * Editor's putString and seal, and the typed getters and putters convert to and from text on top
 * of those two. The associated data joins keysetName and the entry name, so keysetName must stay
 * the same between runs or every stored value reads as absent. The store, key and names come from
 * the constructor and never change.
 */
package lib.secure.prefs;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * SharedPreferences whose values are stored AES/GCM-sealed (base64 of IV length, IV, ciphertext)
 * in a plain preferences file; entry names stay readable. Each value is bound to its entry name,
 * so sealed values cannot be swapped between entries. Numbers and booleans are kept as their
 * string form; string sets are not supported. A value that no longer opens reads as absent.
 * Made by EncryptedPrefsFactory.
 */
public final class EncryptedPrefs implements SharedPreferences {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * The underlying preferences file: entry names are stored in clear, values as base64 text.
     */
    private final SharedPreferences store;
    /**
     * Used for both sealing and opening; with another key every stored value reads as absent.
     */
    private final SecretKey key;
    /**
     * Used only as the prefix of the associated data; fileName and name are used only by matches.
     */
    private final String keysetName;
    private final String fileName;
    private final String name;

    EncryptedPrefs(SharedPreferences store, SecretKey key, String keysetName, String fileName, String name) {
        this.store = store;
        this.key = key;
        this.keysetName = keysetName;
        this.fileName = fileName;
        this.name = name;
    }

    /**
     * True when this instance was made for the same file and name; key and keysetName are not
     * compared.
     */
    boolean matches(String fileName, String name) {
        return this.fileName.equals(fileName) && this.name.equals(name);
    }

    /**
     * Example: keysetName k and entry rate give the UTF-8 bytes of k/rate; opening a value under
     * another entry name or keysetName fails the tag check in open.
     */
    private byte[] associatedData(String entry) {
        return (keysetName + "/" + entry).getBytes(StandardCharsets.UTF_8);
    }

    private String seal(String entry, String value) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher picks a fresh random one for every write, as GCM must
            // never reuse an IV under one key; getIV then returns it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD(associatedData(entry));
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // One length byte, the IV, then the ciphertext with its tag; a 12-byte IV, a 5-byte
            // value and a 128-bit tag give 1 + 12 + 5 + 16 = 34 bytes before base64.
            ByteBuffer out = ByteBuffer.allocate(1 + iv.length + sealed.length);
            out.put((byte) iv.length).put(iv).put(sealed);
            return Base64.encodeToString(out.array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A sealing failure is thrown, not hidden, so putString never queues an unsealed
            // value.
            throw new SecurityException("could not encrypt " + entry, e);
        }
    }

    private String open(String entry, String stored) {
        if (stored == null) {
            return null;
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(Base64.decode(stored, Base64.NO_WRAP));
            // & 0xff reads the length byte as 0 to 255, so a high byte does not turn negative.
            byte[] iv = new byte[in.get() & 0xff];
            in.get(iv);
            byte[] sealed = new byte[in.remaining()];
            in.get(sealed);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the tag length in bits; it has to match the tag that sealing produced.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            cipher.updateAAD(associatedData(entry));
            return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> e : store.getAll().entrySet()) {
            // String.valueOf turns a non-string value into text that does not open, so such
            // entries are dropped.
            String value = open(e.getKey(), String.valueOf(e.getValue()));
            if (value != null) {
                all.put(e.getKey(), value);
            }
        }
        return all;
    }

    @Override
    public String getString(String entry, String defValue) {
        // A missing entry passes null to open, so an absent entry and one that fails to open both
        // give defValue.
        String value = open(entry, store.getString(entry, null));
        return value != null ? value : defValue;
    }

    @Override
    public Set<String> getStringSet(String entry, Set<String> defValues) {
        throw new UnsupportedOperationException("string sets are not stored encrypted");
    }

    @Override
    public int getInt(String entry, int defValue) {
        String value = getString(entry, null);
        // The opened text is parsed, so an entry written by putFloat, by putBoolean or by putLong
        // beyond int range throws NumberFormatException here instead of returning defValue.
        return value != null ? Integer.parseInt(value) : defValue;
    }

    @Override
    public long getLong(String entry, long defValue) {
        String value = getString(entry, null);
        return value != null ? Long.parseLong(value) : defValue;
    }

    @Override
    public float getFloat(String entry, float defValue) {
        String value = getString(entry, null);
        return value != null ? Float.parseFloat(value) : defValue;
    }

    @Override
    public boolean getBoolean(String entry, boolean defValue) {
        String value = getString(entry, null);
        // parseBoolean never throws: any text other than true, in any case, reads as false.
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    @Override
    public boolean contains(String entry) {
        // Asks the raw store, so an entry whose value would read as absent still counts as
        // present.
        return store.contains(entry);
    }

    @Override
    public SharedPreferences.Editor edit() {
        // Each call wraps a new editor of the store; changes are seen only after commit or apply,
        // as with the store itself.
        return new Editor(store.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // The listener is registered on the store, so it hears entry names as stored and is handed
        // the store, whose values are sealed text; read values through this instance instead.
        store.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private final class Editor implements SharedPreferences.Editor {

        /**
         * The store's editor; every typed put reaches it through putString as sealed text.
         */
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public SharedPreferences.Editor putString(String entry, String value) {
            // A null value removes the entry, as SharedPreferences.Editor.putString does.
            if (value == null) {
                editor.remove(entry);
            } else {
                // seal runs right away, so an encryption failure throws from this call and nothing
                // is queued for the entry.
                editor.putString(entry, seal(entry, value));
            }
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String entry, Set<String> values) {
            throw new UnsupportedOperationException("string sets are not stored encrypted");
        }

        @Override
        public SharedPreferences.Editor putInt(String entry, int value) {
            return putString(entry, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor putLong(String entry, long value) {
            return putString(entry, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor putFloat(String entry, float value) {
            return putString(entry, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor putBoolean(String entry, boolean value) {
            return putString(entry, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor remove(String entry) {
            editor.remove(entry);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            // clear and remove act on entry names only, so they need no key.
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
