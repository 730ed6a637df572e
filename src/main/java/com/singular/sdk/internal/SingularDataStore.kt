/*
 * Keeps one key-value store per name, backed by DataStore Preferences, and moves entries over from
 * the SharedPreferences file of the same name the first time the data is read. Instances are
 * shared by name through the companion map. Reads are served from an in-memory snapshot that is
 * loaded once, either lazily or early through preload. Each write or remove updates that snapshot
 * first and then persists it in one of two ways. Normally it goes to DataStore on a
 * single-threaded queue. If the first load failed and set usingLegacyPrefs, it goes straight to
 * SharedPreferences instead.
 */
package com.singular.sdk.internal

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.dataStoreFile
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

internal class SingularDataStore(context: Context, val name: String) {

    companion object {
        /**
         * Keyed by name only, so any later get for the same name returns the existing store and
         * ignores the context it was passed.
         */
        private val instances = ConcurrentHashMap<String, SingularDataStore>()

        @JvmStatic
        fun get(context: Context, name: String): SingularDataStore =
            instances[name] ?: synchronized(instances) {
                // Checked again under the lock so two threads racing on the same name can't build
                // two stores. DataStore does not allow more than one active instance for the same
                // file.
                instances[name] ?: SingularDataStore(context, name).also { instances[name] = it }
            }
    }

    // Hold only the application context so we never leak an Activity/Service that
    // called `get(context, name)`.
    private val appContext: Context = context.applicationContext

    /**
     * The SupervisorJob keeps one failed child, such as a preload, from cancelling the rest of the
     * scope, which DataStore also runs in.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Single-writer queue so edits within the same store are applied in submission
    // order.
    private val writeScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /**
     * Stored as "<name>.preferences_pb" in the app's datastore directory.
     * SharedPreferencesMigration runs before the first snapshot is emitted.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        produceFile = { appContext.dataStoreFile("${name}.preferences_pb") },
        migrations = listOf(
            SharedPreferencesMigration(
                context = appContext,
                sharedPreferencesName = name,
            )
        ),
        scope = scope
    )

    /**
     * Null until the first loadedCache call. It is volatile so the lock-free read in loadedCache
     * sees snapshots published by write and remove.
     */
    @Volatile
    private var cache: Preferences? = null

    /**
     * Set only by loadInitialSnapshot, so it stays false until the snapshot has been loaded.
     */
    @Volatile
    private var usingLegacyPrefs: Boolean = false

    // Reads the DataStore snapshot; if DataStore can't be used, falls back to the
    // legacy SharedPreferences file and keeps using it for later writes.
    fun loadInitialSnapshot(): Preferences {
        return try {
            // Blocks the calling thread until DataStore emits its first snapshot, including any
            // migration.
            val prefs = runBlocking { dataStore.data.first() }
            usingLegacyPrefs = false
            prefs
        } catch (throwable: Throwable) {
            val log = Utils.logger
            log.error("SingularDataStore init failed for '$name'; falling back to SharedPreferences", throwable)
            usingLegacyPrefs = true
            try {
                val sharedPreferences = appContext.getSharedPreferences(name, Context.MODE_PRIVATE)
                val legacy = mutablePreferencesOf()
                // Only String, Long, Int and Boolean values are copied. Other value types, such as
                // Float or string sets, are left out of the snapshot.
                for ((key, value) in sharedPreferences.all) {
                    when (value) {
                        is String -> legacy[stringPreferencesKey(key)] = value
                        is Long -> legacy[longPreferencesKey(key)] = value
                        is Int -> legacy[intPreferencesKey(key)] = value
                        is Boolean -> legacy[booleanPreferencesKey(key)] = value
                    }
                }
                legacy
            } catch (inner: Throwable) {
                log.error("Reading legacy SharedPreferences failed for '$name'", inner)
                // If both reads fail, the store starts empty but stays in legacy mode, so later
                // writes still go to SharedPreferences.
                emptyPreferences()
            }
        }
    }

    fun loadedCache(): Preferences {
        // The snapshot is loaded at most once per instance and is never reloaded, so changes made
        // to the file by anything else are not seen.
        cache?.let { return it }

        return synchronized(this) {
            cache ?: loadInitialSnapshot().also { cache = it }
        }
    }

    // Loads the cache in the background so the first read doesn't have to.
    fun preload() {
        // Any failure is only logged. A later read calls loadedCache again, because cache stays
        // null when loading throws.
        scope.launch {
            runCatching {
                loadedCache()
            }.onFailure { throwable ->
                if (SingularLog.shouldLog(Log.ERROR)) {
                    SingularLog.e("SingularDataStore preload failed for '$name'", throwable)
                }
            }
        }
    }

    fun getString(key: String, default: String?): String? =
        loadedCache()[stringPreferencesKey(key)] ?: default

    fun getLong(key: String, default: Long): Long =
        loadedCache()[longPreferencesKey(key)] ?: default

    /**
     * An absent key reads as false, since there is no default parameter.
     */
    fun getBoolean(key: String): Boolean =
        loadedCache()[booleanPreferencesKey(key)] ?: false

    fun putString(key: String, value: String) {
        write(stringPreferencesKey(key), value)
    }

    fun putLong(key: String, value: Long) {
        write(longPreferencesKey(key), value)
    }

    fun putBoolean(key: String, value: Boolean) {
        write(booleanPreferencesKey(key), value)
    }

    @Synchronized
    fun remove(key: String) {
        // Matching is by name alone, so the key is removed whatever value type it was stored with.
        val matchingKeys: List<Preferences.Key<*>> =
            loadedCache().asMap().keys.filter { it.name == key }
        // Returns early so that an absent key triggers no write.
        if (matchingKeys.isEmpty()) return
        val mutable = loadedCache().toMutablePreferences()
        matchingKeys.forEach { mutable.remove(it) }
        cache = mutable
        if (usingLegacyPrefs) {
            removeLegacyPreferences(matchingKeys.map { it.name })
        } else {
            writeScope.launch {
                runCatching {
                    dataStore.edit { prefs -> matchingKeys.forEach { prefs.remove(it) } }
                }.onFailure { throwable ->
                    if (SingularLog.shouldLog(Log.ERROR)) {
                        SingularLog.e("DataStore remove failed", throwable)
                    }
                }
            }
        }
    }

    fun removeLegacyPreferences(keys: List<String>) {
        runCatching {
            val editor = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            keys.forEach { editor.remove(it) }
            editor.apply()
        }.onFailure { throwable ->
            if (SingularLog.shouldLog(Log.ERROR)) {
                SingularLog.e("SharedPreferences remove failed for '$name'", throwable)
            }
        }
    }

    /**
     * Synchronized on the same lock as loadedCache, so concurrent puts can't both copy an old
     * snapshot and drop each other's change.
     */
    @Synchronized
    fun <T> write(key: Preferences.Key<T>, value: T) {
        val mutable = loadedCache().toMutablePreferences()
        mutable[key] = value
        cache = mutable
        if (usingLegacyPrefs) {
            writeLegacyPreference(value, key.name)
        } else {
            // The queue runs one edit at a time, in order. For example, putLong("a", 5) followed
            // by putLong("a", 7) shows 7 in the cache at once and leaves 7 on disk. The method
            // returns before either value is persisted.
            writeScope.launch {
                // Failures are only logged; the in-memory cache already reflects
                // the new value.
                runCatching {
                    dataStore.edit { prefs -> prefs[key] = value }
                }.onFailure { throwable ->
                    if (SingularLog.shouldLog(Log.ERROR)) {
                        SingularLog.e("DataStore write failed", throwable)
                    }
                }
            }
        }
    }

    fun writeLegacyPreference(value: Any?, key: String) {
        runCatching {
            val editor = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            // Types other than these four are skipped, but apply still runs with an empty edit.
            when (value) {
                is String -> editor.putString(key, value)
                is Long -> editor.putLong(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
            }
            editor.apply()
        }.onFailure { throwable ->
            if (SingularLog.shouldLog(Log.ERROR)) {
                SingularLog.e("SharedPreferences write failed for '$name'", throwable)
            }
        }
    }
}
