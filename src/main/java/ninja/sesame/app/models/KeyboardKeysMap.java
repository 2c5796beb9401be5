/*
 * Holds a fixed table from the 26 letter-key view ids of the on-screen keyboard to the letters 'a'
 * to 'z'. The table is filled once when the class loads and is only read afterwards. Lookups go
 * both ways: by id through the TreeMap, and by character through a linear scan of its entries.
 */
package ninja.sesame.app.models;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ninja.sesame.app.R;
import ninja.sesame.app.util.Equality;

/**
 * Maps the view ids of the on-screen keyboard keys to their lower-case characters.
 */
public class KeyboardKeysMap {
    /**
     * TreeMap keeps the ids sorted, so getKeyIds and the reverse scan both walk them in ascending
     * id order.
     */
    private final static TreeMap<Integer, Character> keyMap = new TreeMap<>();

    static {
        keyMap.put(R.id.key_A, 'a');
        keyMap.put(R.id.key_B, 'b');
        keyMap.put(R.id.key_C, 'c');
        keyMap.put(R.id.key_D, 'd');
        keyMap.put(R.id.key_E, 'e');
        keyMap.put(R.id.key_F, 'f');
        keyMap.put(R.id.key_G, 'g');
        keyMap.put(R.id.key_H, 'h');
        keyMap.put(R.id.key_I, 'i');
        keyMap.put(R.id.key_J, 'j');
        keyMap.put(R.id.key_K, 'k');
        keyMap.put(R.id.key_L, 'l');
        keyMap.put(R.id.key_M, 'm');
        keyMap.put(R.id.key_N, 'n');
        keyMap.put(R.id.key_O, 'o');
        keyMap.put(R.id.key_P, 'p');
        keyMap.put(R.id.key_Q, 'q');
        keyMap.put(R.id.key_R, 'r');
        keyMap.put(R.id.key_S, 's');
        keyMap.put(R.id.key_T, 't');
        keyMap.put(R.id.key_U, 'u');
        keyMap.put(R.id.key_V, 'v');
        keyMap.put(R.id.key_W, 'w');
        keyMap.put(R.id.key_X, 'x');
        keyMap.put(R.id.key_Y, 'y');
        keyMap.put(R.id.key_Z, 'z');
    }

    public static boolean containsKey(Integer key) {
        return keyMap.containsKey(key);
    }

    /**
     * Returns the map's live key-set view, not a copy, so removing from it would remove keys from
     * the shared static table.
     */
    public static Set<Integer> getKeyIds() { return keyMap.keySet(); }

    /**
     * Returns null for an id that is not one of the letter keys.
     */
    public static Character get(Integer key) {
        return keyMap.get(key);
    }

    /**
     * Returns the key id mapped to the given character, or <b>-1</b> if there is none.
     */
    public static Integer get(Character character) {
        // Scans up to all 26 entries on each call. Each letter is stored once, so at most one
        // entry can match, and the first match is returned.
        for (Map.Entry<Integer, Character> entry : keyMap.entrySet())
            if (Equality.equal(entry.getValue(), character)) return entry.getKey();
        return -1;
    }
}
