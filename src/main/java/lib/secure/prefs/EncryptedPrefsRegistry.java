package lib.secure.prefs;

import android.util.SparseArray;

/**
 * Process-wide slots of encrypted preferences, so that every user of a slot shares one store.
 */
public final class EncryptedPrefsRegistry {

    private static final EncryptedPrefsRegistry INSTANCE = new EncryptedPrefsRegistry();

    private final SparseArray<EncryptedPrefs> slots = new SparseArray<>();

    private EncryptedPrefsRegistry() {
    }

    public static EncryptedPrefsRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized EncryptedPrefs get(int slot) {
        return slots.get(slot);
    }

    /** Fills an empty slot; a slot already taken keeps its store. */
    public synchronized void register(int slot, String fileName, String name, EncryptedPrefs prefs) {
        if (slots.get(slot) == null && prefs != null && prefs.matches(fileName, name)) {
            slots.put(slot, prefs);
        }
    }
}
