/*
 * Keeps tutorial player stats (gold, intelligence, strength and their maximums) in static fields
 * backed by the tutorial SharedPreferences file. Each update sets the field and writes the same
 * key synchronously. Each getter returns the field once it has been set, and otherwise reads the
 * stored int.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

import ata.squid.common.tutorial.TutorialActivity;

public class TutorialStats {
    private static Integer gold;
    private static Integer intelligence;
    private static Integer maxIntelligence;
    private static Integer strength;
    private static Integer maxStrength;

    public static void clearStorage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TutorialActivity.NEW_TUTORIAL_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the stored file is cleared. Values already held in the static fields remain and are
        // still returned by the getters.
        editor.clear().commit();
    }

    public static int getGold(Context context){
        // The value read from storage is not cached, so every call reads the preferences again
        // until updateGold sets the field.
        if (gold == null) {
            return grabFromStorage("gold", context);
        }
        return gold;
    }

    public static int getIntelligence(Context context){
        if (intelligence == null) {
            return grabFromStorage("intelligence", context);
        }
        return intelligence;
    }

    public static int getMaxIntelligence(Context context){
        if (maxIntelligence == null) {
            return grabFromStorage("max_intelligence", context);
        }
        return maxIntelligence;
    }

    public static int getMaxStrength(Context context){
        if (maxStrength == null) {
            return grabFromStorage("max_strength", context);
        }
        return maxStrength;
    }

    public static int getStrength(Context context){
        if(strength == null){
            return grabFromStorage("strength", context);
        }
        return strength;
    }

    private static int grabFromStorage(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TutorialActivity.NEW_TUTORIAL_PREFS, Context.MODE_PRIVATE);
        // A key that was never written reads as 1. This also applies after clearStorage when the
        // field is still null.
        return prefs.getInt(key, 1);
    }

    public static void updateGold(int newGold, Context context){
        gold = newGold;
        writeToStorage("gold", gold, context);
    }

    public static void updateIntelligence(int newIntelligence, Context context) {
        intelligence = newIntelligence;
        writeToStorage("intelligence", intelligence, context);
    }

    public static void updateMaxIntelligence(int newMaxIntelligence, Context context) {
        maxIntelligence = newMaxIntelligence;
        writeToStorage("max_intelligence", maxIntelligence, context);
    }

    public static void updateMaxStrength(int newMaxStrength, Context context) {
        maxStrength = newMaxStrength;
        writeToStorage("max_strength", maxStrength, context);
    }

    public static void updateStrength(int newStrength, Context context) {
        strength = newStrength;
        writeToStorage("strength", strength, context);
    }

    private static void writeToStorage(String key, Integer value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TutorialActivity.NEW_TUTORIAL_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit blocks until the write finishes, so a later grabFromStorage, even from a new
        // process, sees the value.
        editor.putInt(key, value).commit();
    }
}
