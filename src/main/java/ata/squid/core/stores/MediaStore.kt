/*
 * Resolves image names and URLs for the app's models (avatars, items, buildings, maps, missions,
 * promotions and more) and loads them into Android views through a shared in-memory bitmap cache.
 * Most fetch methods build a URL on the media domain and pass it to the private fetchImage
 * overloads. Those tag the view with the URL, then either serve a cache hit on the main thread or
 * show a preview or placeholder and start a MediaStoreTask with the cache and an on-disk asset
 * directory. Item names and folders are resolved through the tech tree, following base and
 * transmute links and an image split test, and age-gated items get bundled drawables instead. The
 * MultiImageView avatar overloads bypass the cache, decode on a worker pool and, for groups, merge
 * up to four bitmaps into one preview kept in maps the caller owns. updateAssetCacheAsync compares
 * a server invalidation id with the stored one and deletes stale cached assets before passing the
 * response on.
 */
package ata.squid.core.stores

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView

import ata.core.ATAApplication
import ata.core.cache.LruBitmapCache
import ata.core.clients.RemoteClient
import ata.core.media.AssetInvalidationResult
import ata.core.media.AssetInvalidationSharedPreferences
import ata.core.meta.Model
import ata.core.task.AsyncTask
import ata.core.util.DebugLog
import ata.squid.core.application.SquidApplication
import ata.squid.core.models.player.Building
import ata.squid.core.models.player.PlayerAvatar
import ata.squid.core.models.tech_tree.Achievement
import ata.squid.core.models.tech_tree.Item
import ata.squid.core.models.user.UserSplitTest
import ata.squid.pimd.R

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.stfalcon.multiimageview.MultiImageView

import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException

import org.apache.http.client.methods.HttpGet
import org.json.JSONException
import org.json.JSONObject

class MediaStore(val mediaDomain: String, private val context: android.content.Context) {

    private val cache: LruBitmapCache<String>
    private val highRes: Boolean
    /**
     * Passed as the upgrade flag when resolving item image names and folders, so that on devices
     * where it is set an upgraded item shows the image of the item its baseId points to.
     */
    private val upgradedItemFetchBaseImage: Boolean
    /**
     * Cache subdirectory named "assets". It is handed to each MediaStoreTask and used by
     * removeCachedAsset, which expects the files in it to be named by the decimal hash code of the
     * asset name.
     */
    private val assetDirectory: File

    /**
     * Runs before defaultCallbacks below is initialized, because Kotlin runs property initializers
     * and init blocks in declaration order, so nothing here may use the callbacks. The directory
     * is created up front so later file work can assume it exists.
     */
    init {
        this.cache = LruBitmapCache(calculateCacheSize())
        this.highRes = context.resources.getBoolean(R.bool.screen_xhdpi) && context.resources.getBoolean(R.bool.media_store_load_high_res)
        this.upgradedItemFetchBaseImage = context.resources.getBoolean(R.bool.upgraded_item_fetch_base_image)
        this.assetDirectory = File(context.cacheDir, "assets")
        if (!this.assetDirectory.exists()) {
            this.assetDirectory.mkdirs()
        }
    }

    /**
     * Chooses between one sixteenth of the maximum heap and 30 percent of the memory the runtime
     * currently holds. The second figure is used unless it is 10 MiB or less, in which case the
     * heap-based figure is used.
     */
    private fun calculateCacheSize(): Int {
        val runtime = Runtime.getRuntime()
        val currentHeapSize = runtime.maxMemory().toInt()
        val totalRuntimeMemory = runtime.totalMemory().toInt()

        val cacheSize = (MEDIA_STORE_MAX_MEMORY_PORTION * currentHeapSize).toInt()
        val cacheSizeOnTotalMemory = (MEDIA_STORE_MAX_MEMORY_PORTION_ON_TOTAL_MEM * totalRuntimeMemory).toInt()

        // Example: maxMemory 256 MiB and totalMemory 64 MiB give 16 MiB and 19.2 MiB; 19.2 MiB is
        // over 10 MiB, so 19.2 MiB is returned. With totalMemory at 20 MiB the second figure is 6
        // MiB, so 16 MiB is returned instead.
        return if (cacheSizeOnTotalMemory <= 10 * 1024 * 1024) cacheSize else cacheSizeOnTotalMemory
    }

    /**
     * Lets callers control how a fetched image reaches the view. fetchImage routes cache hits,
     * cached previews and placeholders for foreground images through it, and cache hits for
     * backgrounds through setBackground; the other background paths set the view directly. A null
     * drawable clears the image.
     */
    interface ImageSetterCallbacks {
        fun setImage(view: ImageView, drawable: Drawable?)
        fun setImageResId(view: ImageView, id: Int)
        fun setBackground(view: ImageView, drawable: Drawable?)
    }

    /**
     * Each type string is appended right after "_dorm_door" in dorm door file names; for example,
     * level 0 with LEFT_OPEN gives "lvl1_dorm_door_left_open".
     */
    enum class DormDoorType private constructor(val type: String) {
        LEFT_OPEN("_left_open"),
        RIGHT_OPEN("_right_open"),
        LEFT_CLOSED("_left_closed"),
        RIGHT_CLOSED("_right_closed")
    }

    /**
     * Suffix appended after "lvl<level>" in building image names. NONE adds nothing. THUMBNAIL and
     * SQUARE have no leading underscore, so they join the level number directly, as in
     * "lvl3thumbnail".
     */
    enum class ImageModifier private constructor(val modifier: String) {
        NONE(""),
        SMALL("_small"),
        LARGE("_large"),
        THUMBNAIL("thumbnail"),
        SQUARE("sq")
    }

    /**
     * Used when a client has never recorded an invalidation id. Only the top level of cacheDir is
     * scanned, and only entries whose whole name is an optionally negative decimal integer are
     * deleted, so the "assets" subdirectory and other named files stay. The memory cache is then
     * emptied so that no bitmap from the deleted files stays in memory.
     */
    private fun removeAllCachedAssetsFromOldDirectory() {
        val files = this.context.cacheDir.listFiles()
        if (files != null) {
            for (file in files) {
                // Matches names such as "96354" or "-1203" but not "assets" or "12.png"; the
                // result of each delete is not checked.
                if (file.name.matches("^-?\\d+$".toRegex())) {
                    file.delete()
                }
            }
        }

        // Locks on the cache object, the same monitor fetchImage holds while it checks for a hit.
        synchronized(this.cache) {
            this.cache.evictAll()
        }
    }

    /**
     * Removes one invalidated asset from disk and from memory. A null name does nothing. A missing
     * file is not treated as an error, and a file that cannot be deleted is only logged; the
     * memory entry is removed either way.
     */
    private fun removeCachedAsset(fileName: String?) {
        if (fileName == null) return

        // The disk name is the asset name's String.hashCode in decimal, so "abc" maps to
        // assetDirectory/96354. Two names with equal hash codes map to the same file.
        val cacheFile = File(assetDirectory, fileName.hashCode().toString())

        if (cacheFile.exists()) {
            if (!cacheFile.delete()) {
                DebugLog.e("Asset file exists but was not deleted: $fileName")
            }
        }

        // The memory entry is removed under the invalidated name itself, not under its hash.
        synchronized(this.cache) {
            this.cache.remove(fileName)
        }
    }

    /**
     * Builds the achievement URL from its id; for example, id 7 as a thumbnail gives
     * ".../images/achievements/id7achievementthumbnail.png". The thumbnail URL is always the
     * preview key, so a cached thumbnail shows while the full image loads; otherwise
     * achievement_pending is shown.
     */
    fun fetchAchievementImage(achievement: Achievement, isThumbnail: Boolean, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/achievements/id" + achievement.id + "achievement" + (if (isThumbnail) "thumbnail" else "") + ".png", R.drawable.achievement_pending, "http://" + this.mediaDomain + "/images/achievements/id" + achievement.id + "achievementthumbnail.png", view, false)
    }

    /**
     * Same as the overload above, with "_lvl<level>" before ".png". For example, id 7 at level 2,
     * full size, gives "id7achievement_lvl2.png" with the preview key
     * "id7achievementthumbnail_lvl2.png".
     */
    fun fetchAchievementImage(achievement: Achievement, level: Int, isThumbnail: Boolean, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/achievements/id" + achievement.id + "achievement" + (if (isThumbnail) "thumbnail" else "") + "_lvl" + (level) + ".png", R.drawable.achievement_pending, "http://" + this.mediaDomain + "/images/achievements/id" + achievement.id + "achievementthumbnail_lvl" + (level) + ".png", view, false)
    }

    /**
     * No placeholder and no preview key, so the view stays cleared until the badge arrives.
     */
    fun fetchAvatarIconBadgeImage(badgeName: String, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/avatar_icon_badges/$badgeName.png", view, false)
    }

    /**
     * Non-retina shortcut; the name is resolved and fetched in the ImageView overload with retina
     * set to false.
     */
    fun fetchAvatarImage(avatarType: Int, avatarId: Int, superpowerExpiryDate: Long, isThumbnail: Boolean, view: ImageView) {
        this.fetchAvatarImage(avatarType, avatarId, superpowerExpiryDate, isThumbnail, view, false)
    }

    fun fetchAvatarImage(avatar: PlayerAvatar, isThumbnail: Boolean, view: ImageView) {
        this.fetchAvatarImage(avatar.avatarType, avatar.avatarId, avatar.superpowerExpireDate, isThumbnail, view)
    }

    fun fetchAvatarImage(avatar: PlayerAvatar, isThumbnail: Boolean, view: MultiImageView, activity: Activity) {
        this.fetchAvatarImage(avatar.avatarType, avatar.avatarId, avatar.superpowerExpireDate, isThumbnail, view, activity)
    }

    fun fetchAvatarImage(avatar: PlayerAvatar, isThumbnail: Boolean, view: MultiImageView, activity: Activity, groupId: Int, groupSize: Int, previewAvatarsByGroupId: MutableMap<Int, Bitmap?>, avatarBitmapsByGroupId: MutableMap<Int, MutableList<Bitmap>>) {
        this.fetchAvatarImage(avatar.avatarType, avatar.avatarId, avatar.superpowerExpireDate, isThumbnail, view, activity, groupId, groupSize, previewAvatarsByGroupId, avatarBitmapsByGroupId)
    }

    fun fetchAvatarImage(avatarType: Int, avatarId: Int, superpowerExpiryDate: Long, isThumbnail: Boolean, view: MultiImageView, activity: Activity) {
        this.fetchAvatarImage(avatarType, avatarId, superpowerExpiryDate, isThumbnail, view, activity, false)
    }

    /**
     * Resolves an avatar file name, then shows the bundled drawable named "avatar_<name>" at once
     * if one exists, or else fetches "<name>.png" from the avatar's media folder through the
     * shared cache. Unlike the MultiImageView overloads, this one applies age gating and uses the
     * item's assetName.
     */
    fun fetchAvatarImage(avatarType: Int, avatarId: Int, superpowerExpireDate: Long, isThumbnail: Boolean, view: ImageView, retina: Boolean) {
        val application = SquidApplication.sharedApplication

        val imageTestConfig = application.accountStore.itemImagesTestingConfig[avatarId]
        val item = application.techTree.getItem(avatarId)
        // Starts from the tech-tree asset name, or from "id<avatarId>" when the item is unknown or
        // has no asset name.
        var avatarName = item?.assetName ?: "id$avatarId"
        // Order of checks: the age gate first, then the image split test, then the type-based
        // naming below. The split test applies only when the account is in the show variation and
        // a per-item config exists for the same base test with the show variation.
        if (item != null && item.shouldAgeGate()) {
            avatarName = "unknown" + (if (isThumbnail) "thumbnail" else "")
        } else if (application.accountStore.getSplitTestVariationForTest(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW &&
                imageTestConfig != null &&
                imageTestConfig.splitTestName == application.accountStore.getSplitTestVariationBaseName(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) &&
                imageTestConfig.variation == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW) {
            avatarName = imageTestConfig.assetName + (if (isThumbnail) "thumbnail" else "")
        } else {
            // Types 1 and 3 are named the same way. Type 2 adds "_pro" after any thumbnail suffix,
            // as in "id15thumbnail_pro". A full-size type 4 keeps the base name, and any other
            // type uses the unknown image.
            if (avatarType == 1 || avatarType == 3) {
                avatarName = avatarName + (if (isThumbnail) "thumbnail" else "")
            } else if (avatarType == 2) {
                avatarName = avatarName + (if (isThumbnail) "thumbnail" else "") + "_pro"
            } else if (avatarType == 4) { // Dev avatar
                if (isThumbnail) {
                    avatarName = "thumbnail_dev"
                }
            } else { // Unknown
                avatarName = "unknown" + (if (isThumbnail) "thumbnail" else "")
            }
        }

        // Appended before the super prefix is added, so a retina super avatar becomes
        // "super_id15@2x".
        if (retina) {
            avatarName += "@2x"
        }

        // The super prefix applies only to types 1, 2, 3 and full-size type 4, and only while the
        // superpower expiry is later than server time. It is checked after the age-gate and
        // split-test branches, so their names can receive it too.
        if ((avatarType == 1 || avatarType == 3 || avatarType == 2 || (!isThumbnail && avatarType == 4)) && superpowerExpireDate > application.currentServerTime) {
            // If the name contains a folder part, the prefix goes before the last segment, so
            // "a/b" becomes "a/super_b" rather than "super_a/b".
            val index = avatarName.lastIndexOf('/')
            if (index != -1) {
                avatarName = avatarName.substring(0, index + 1) + "super_" + avatarName.substring(index + 1)
            } else {
                avatarName = "super_$avatarName"
            }
        }

        // getIdentifier returns 0 when no drawable of that name ships with the app; only a
        // non-zero id skips the network.
        val resId = application.resources.getIdentifier("avatar_$avatarName", "drawable", application.packageName)
        if (resId != 0) {
            view.setImageResource(resId)
            return
        } else {
            // The same URL serves as the preview key, and the unknown avatar image, at thumbnail
            // or full size, is shown as the placeholder while loading.
            val url = "http://" + this.mediaDomain + this.getMediaPathUtility(avatarId, false) + avatarName + ".png"
            if (isThumbnail) {
                this.fetchImage(url, ata.squid.common.R.drawable.avatar_unknown_thumbnail, url, view, false)
            } else {
                this.fetchImage(url, ata.squid.common.R.drawable.avatar_unknown, url, view, false)
            }
        }
    }

    /**
     * Loads an avatar into a MultiImageView, appending it with addImage rather than replacing the
     * image. It neither reads nor fills the shared cache, and it skips age gating and the item's
     * assetName, always starting from "id<avatarId>".
     */
    fun fetchAvatarImage(avatarType: Int, avatarId: Int, superpowerExpireDate: Long, isThumbnail: Boolean, multiImageView: MultiImageView, activity: Activity, retina: Boolean) {
        val application = SquidApplication.sharedApplication

        val imageTestConfig = application.accountStore.itemImagesTestingConfig[avatarId]

        var avatarName = "id$avatarId"
        if (application.accountStore.getSplitTestVariationForTest(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW &&
                imageTestConfig != null &&
                imageTestConfig.splitTestName == application.accountStore.getSplitTestVariationBaseName(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) &&
                imageTestConfig.variation == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW) {
            avatarName = imageTestConfig.assetName + (if (isThumbnail) "thumbnail" else "")
        } else {
            if (avatarType == 1 || avatarType == 3) {
                avatarName = "id$avatarId" + (if (isThumbnail) "thumbnail" else "")
                // Here the super prefix is added per type and before "@2x", always at the very
                // front of the name, as in "super_id15thumbnail".
                if (superpowerExpireDate > application.currentServerTime) {
                    avatarName = "super_$avatarName"
                }
            } else if (avatarType == 2) {
                avatarName = "id$avatarId" + (if (isThumbnail) "thumbnail" else "") + "_pro"
                if (superpowerExpireDate > application.currentServerTime) {
                    avatarName = "super_$avatarName"
                }
            } else if (avatarType == 4) { // Dev avatar
                if (isThumbnail) {
                    avatarName = "thumbnail_dev"
                } else if (superpowerExpireDate > application.currentServerTime) {
                    avatarName = "super_$avatarName"
                }
            } else { // Unknown
                avatarName = "unknown" + (if (isThumbnail) "thumbnail" else "")
            }
        }

        if (retina) {
            avatarName += "@2x"
        }

        // A bundled drawable is decoded on the worker pool and handed back to the UI thread,
        // because the view may only be changed there.
        val resId = application.resources.getIdentifier("avatar_$avatarName", "drawable", application.packageName)
        if (resId != 0) {
            ATAApplication.WORKERS.execute {
                val avatarBitmap = BitmapFactory.decodeResource(activity.resources, resId)
                activity.runOnUiThread {
                    multiImageView.addImage(avatarBitmap)
                }
            }
        } else {
            // A remote avatar is downloaded and decoded directly on a worker thread. On a
            // malformed URL or an I/O error the stack trace is printed and nothing is added to the
            // view.
            val urlString = "http://" + this.mediaDomain + this.getMediaPathUtility(avatarId, false) + avatarName + ".png"
            ATAApplication.WORKERS.execute {
                try {
                    val url = URL(urlString)
                    // Opens the connection through Firebase Performance's instrument wrapper
                    // before reading the stream.
                    val urlConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
                    val avatarBitMap = BitmapFactory.decodeStream(urlConnection.getInputStream())
                    activity.runOnUiThread {
                        multiImageView.addImage(avatarBitMap)
                    }
                }
                catch (e1: MalformedURLException) {
                    e1.printStackTrace()
                }
                catch (e2: IOException) {
                    e2.printStackTrace()
                }
            }
        }
    }

    /**
     * Non-retina shortcut for the grouped overload below.
     */
    fun fetchAvatarImage(avatarType: Int, avatarId: Int, superpowerExpireDate: Long, isThumbnail: Boolean, multiImageView: MultiImageView, activity: Activity, groupId: Int, groupSize: Int, previewAvatarsByGroupId: MutableMap<Int, Bitmap?>, avatarBitmapsByGroupId: MutableMap<Int, MutableList<Bitmap>>) {
        this.fetchAvatarImage(avatarType, avatarId, superpowerExpireDate, isThumbnail, multiImageView, activity, groupId, groupSize, previewAvatarsByGroupId, avatarBitmapsByGroupId, false)
    }

    /**
     * Fetches one member avatar of a group and passes it to processBitmap, which merges the group
     * into a single preview. Both maps are owned by the caller and shared across calls for the
     * same group. Once previewAvatarsByGroupId holds a group, later calls reuse that preview
     * instead of downloading. The view and activity may be null; bitmaps are then still collected
     * and merged, but nothing is shown.
     */
    fun fetchAvatarImage(avatarType: Int, avatarId: Int, superpowerExpireDate: Long, isThumbnail: Boolean, multiImageView: MultiImageView?, activity: Activity?, groupId: Int, groupSize: Int, previewAvatarsByGroupId: MutableMap<Int, Bitmap?>, avatarBitmapsByGroupId: MutableMap<Int, MutableList<Bitmap>>, retina: Boolean) {
        // The check uses containsKey rather than a non-null value, so a stored null preview is
        // also reused and set on the view. The UI update goes through the worker pool and then the
        // UI thread.
        if (previewAvatarsByGroupId.containsKey(groupId)) {
            ATAApplication.WORKERS.execute {
                if (activity != null && multiImageView != null) {
                    activity.runOnUiThread { multiImageView.setImageBitmap(previewAvatarsByGroupId[groupId]) }
                }
            }
            return
        }

        val application = SquidApplication.sharedApplication

        val imageTestConfig = application.accountStore.itemImagesTestingConfig[avatarId]
        var avatarName = "id$avatarId"
        if (application.accountStore.getSplitTestVariationForTest(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW &&
                imageTestConfig != null &&
                imageTestConfig.splitTestName == application.accountStore.getSplitTestVariationBaseName(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) &&
                imageTestConfig.variation == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW) {
            avatarName = imageTestConfig.assetName + (if (isThumbnail) "thumbnail" else "")
        } else {
            if (avatarType == 1 || avatarType == 3) {
                avatarName = "id$avatarId" + (if (isThumbnail) "thumbnail" else "")
                if (superpowerExpireDate > application.currentServerTime) {
                    avatarName = "super_$avatarName"
                }
            } else if (avatarType == 2) {
                avatarName = "id$avatarId" + (if (isThumbnail) "thumbnail" else "") + "_pro"
                if (superpowerExpireDate > application.currentServerTime) {
                    avatarName = "super_$avatarName"
                }
            } else if (avatarType == 4) { // Dev avatar
                if (isThumbnail) {
                    avatarName = "thumbnail_dev"
                } else if (superpowerExpireDate > application.currentServerTime) {
                    avatarName = "super_$avatarName"
                }
            } else { // Unknown
                avatarName = "unknown" + (if (isThumbnail) "thumbnail" else "")
            }
        }

        if (retina) {
            avatarName += "@2x"
        }

        val resId = application.resources.getIdentifier("avatar_$avatarName", "drawable", application.packageName)
        // The drawable path needs the activity's resources, so with no activity it falls through
        // to the network even when a bundled drawable exists.
        if (resId != 0 && activity != null) {
            ATAApplication.WORKERS.execute {
                val avatarBitmap = BitmapFactory.decodeResource(activity.resources, resId)
                processBitmap(avatarBitmap, multiImageView, activity, groupId, groupSize, previewAvatarsByGroupId, avatarBitmapsByGroupId)
            }
        } else {
            val urlString = "http://" + this.mediaDomain + this.getMediaPathUtility(avatarId, false) + avatarName + ".png"
            ATAApplication.WORKERS.execute {
                try {
                    val url = URL(urlString)
                    val urlConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
                    val avatarBitMap = BitmapFactory.decodeStream(urlConnection.getInputStream())

                    // decodeStream returns null for data it cannot decode. Such an avatar is
                    // skipped and does not count toward the group.
                    if (avatarBitMap != null) {
                        processBitmap(avatarBitMap, multiImageView, activity, groupId, groupSize, previewAvatarsByGroupId, avatarBitmapsByGroupId)
                    }
                } catch (e1: MalformedURLException) {
                    e1.printStackTrace()
                }
                catch (e2: IOException) {
                    e2.printStackTrace()
                }
            }
        }
    }

    /**
     * Adds one decoded avatar to its group and, when the group is complete, merges the group into
     * a preview. Example with groupSize 3: the first two calls store lists of one and two bitmaps;
     * the third reaches 3, merges, stores the preview and shows it. Groups larger than four
     * complete at four bitmaps.
     */
    fun processBitmap(avatarBitMap: Bitmap, multiImageView: MultiImageView?, activity: Activity?, groupId: Int, groupSize: Int, previewAvatarsByGroupId: MutableMap<Int, Bitmap?>, avatarBitmapsByGroupId: MutableMap<Int, MutableList<Bitmap>>) {
        // Several worker threads may finish avatars of the same group at once. Locking on the
        // caller's map keeps the get, add and put for one group together.
        synchronized(avatarBitmapsByGroupId) {
            val avatarBitmapsForGroup: MutableList<Bitmap>
            if (avatarBitmapsByGroupId.containsKey(groupId)) {
                avatarBitmapsForGroup = avatarBitmapsByGroupId[groupId]!!
            } else {
                avatarBitmapsForGroup = ArrayList<Bitmap>()
            }
            avatarBitmapsForGroup.add(avatarBitMap)
            // The completed list is not written back, so a group that finishes on its first
            // bitmap, such as one with groupSize 1, never puts a list into avatarBitmapsByGroupId.
            if (avatarBitmapsForGroup.size == groupSize || avatarBitmapsForGroup.size == 4) {
                val bigAvatarBitmaps = mergeAll(avatarBitmapsForGroup)
                previewAvatarsByGroupId[groupId] = bigAvatarBitmaps
                if (activity != null && multiImageView != null) {
                    activity.runOnUiThread { multiImageView.setImageBitmap(bigAvatarBitmaps) }
                }
            } else {
                // Stores the list on every partial step; for a list already in the map, this puts
                // back the same object.
                avatarBitmapsByGroupId[groupId] = avatarBitmapsForGroup
            }
        }
    }

    /**
     * Tiles the bitmaps into one image and then enlarges it. Every tile is positioned using the
     * first bitmap's width and height. A null or empty list logs under TAG and returns null.
     */
    fun mergeAll(bitMaps: List<Bitmap>?): Bitmap? {
        var mergedBitMap: Bitmap?
        if (bitMaps != null && bitMaps.size > 0) {
            val numOfBitmaps = bitMaps.size
            val width = bitMaps[0].width
            val height = bitMaps[0].height
            // Two or three bitmaps get a canvas two tiles wide and one high, four or more get a 2
            // by 2 canvas, and one gets a canvas the size of that bitmap.
            if (numOfBitmaps == 2 || numOfBitmaps == 3) {
                mergedBitMap = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_8888)
            } else if (numOfBitmaps > 3) {
                mergedBitMap = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888)
            } else {
                mergedBitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }
            val canvas = Canvas(mergedBitMap)
            val paint = Paint()
            // With three bitmaps only the first two are drawn, filling the single row of two
            // tiles.
            val bitmapsToUse = if (numOfBitmaps == 3) 2 else numOfBitmaps
            for (i in 0..<bitmapsToUse) {
                // Index i goes to column i % 2 and row i / 2: 0 at (0,0), 1 at (w,0), 2 at (0,h),
                // 3 at (w,h). Indices of 4 and above fall below the 2 by 2 canvas; processBitmap
                // stops at four.
                val x = i % 2 * width
                val y = i / 2 * height
                canvas.drawBitmap(bitMaps[i], x.toFloat(), y.toFloat(), paint)
            }
            // The scale factors differ per axis. With 100x100 tiles, two or three bitmaps give
            // 200x100 scaled to 600x500, and four give 200x200 scaled to 1000x800. A single bitmap
            // is returned unscaled. Filtering is off, so pixels are repeated rather than smoothed.
            if (numOfBitmaps == 2 || numOfBitmaps == 3) {
                mergedBitMap = Bitmap.createScaledBitmap(mergedBitMap, mergedBitMap.width * 3, mergedBitMap.height * 5, false)
            } else if (numOfBitmaps > 3) {
                mergedBitMap = Bitmap.createScaledBitmap(mergedBitMap, mergedBitMap.width * 5, mergedBitMap.height * 4, false)
            }

        } else {
            Log.e(TAG, "Couldn't merge bitmaps!")
            mergedBitMap = null
        }

        return mergedBitMap
    }

    /**
     * Posts the change to the main looper and returns at once, so the background is set later even
     * when this is called on the main thread.
     */
    fun updateBackgroundResource(resourceId: Int, view: View) {
        // The background change has to run on the main thread
        val runnable = Runnable { view.setBackgroundResource(resourceId) }
        Handler(Looper.getMainLooper()).post(runnable)
    }

    /**
     * Tries a bundled map drawable first, then the map JPEG. For example, worldId 3 and landId 12
     * give "world03_c_border_12", while worldId 12 gives "world012_c_border_12", because "0" is
     * always inserted.
     */
    fun fetchBorderImage(worldId: Int, landId: Int, view: ImageView) {
        val application: Context = SquidApplication.sharedApplication

        val name = "world0" + worldId + "_c_border_" + landId
        // The identifier is looked up under a fixed package name given as a literal, not the
        // running app's packageName as the avatar lookups use.
        val id: Int = application.resources.getIdentifier(name, "drawable", "ata.squid.kaw")
        if (id != 0) {
            view.setImageResource(id)
        } else {
            this.fetchImage("http://" + this.mediaDomain + "/images/map/" + name + ".jpg", view, false)
        }
    }


    /**
     * The closed and open box images use the item's non-upgraded name and folder with "box_close"
     * or "box_open" appended, and no preview key. pendingId is shown while loading, and a
     * pendingId of 0 clears the view instead.
     */
    fun fetchBoxItemClosedImage(itemId: Int, view: ImageView, pendingId: Int) {
        val name = this.fetchImageNameForItem(itemId, false)
        val path = this.getMediaPathUtility(itemId, false)
        this.fetchImage("http://" + this.mediaDomain + path + name + "box_close.png", pendingId, null, view, false, this.defaultCallbacks)
    }


    fun fetchBoxItemOpenImage(itemId: Int, view: ImageView, pendingId: Int) {
        val name = this.fetchImageNameForItem(itemId, false)
        val path = this.getMediaPathUtility(itemId, false)
        this.fetchImage("http://" + this.mediaDomain + path + name + "box_open.png", pendingId, null, view, false, this.defaultCallbacks)
    }


    /**
     * Example: building id 5 at level 2 with SMALL gives ".../images/buildings/id5lvl2_small.png",
     * with building_placeholder shown until it loads.
     */
    fun fetchBuildingImage(building: Building, size: ImageModifier, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/buildings/id" + building.id + "lvl" + building.level + size.modifier + ".png", R.drawable.building_placeholder, view, false)
    }

    fun fetchBuildingUnitImage(building: Building, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/units/id" + building.id + "lvl" + building.level + "unit.png", view, false)
    }

    /**
     * Passes its own URL as the preview key, so no smaller image stands in; item_placeholder is
     * shown on a miss.
     */
    fun fetchBundleImage(itemId: Int, view: ImageView) {
        val displayImageUrl = "http://" + this.mediaDomain + "/images/bundles/id" + itemId + ".png"
        this.fetchImage(displayImageUrl, R.drawable.item_placeholder, displayImageUrl, view, false)
    }

    /**
     * A pendingId of 0 makes fetchImage clear the view instead of showing a placeholder while
     * loading.
     */
    fun fetchChatChannelBackgroundImage(name: String, view: ImageView) {
        this.fetchChatChannelBackgroundImage(name, 0, view)
    }

    fun fetchChatChannelBackgroundImage(name: String, pendingId: Int, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/chat_channels/$name.jpg", pendingId, view, false)
    }

    fun fetchChatChannelImage(name: String, view: ImageView) {
        this.fetchChatChannelImage(name, 0, view)
    }

    fun fetchChatChannelImage(name: String, pendingId: Int, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/chat_channels/$name.png", pendingId, view, false)
    }


    /**
     * For the home variant, "_homebt" is appended before both the ".png" and the "thumbnail.png"
     * suffixes; for example, "cup_homebt.png" with the preview key "cup_homebtthumbnail.png".
     */
    fun fetchCompetitionAvatarImage(competitionName: String, isHome: Boolean, view: ImageView) {
        var competitionAvatarUrl = "http://" + this.mediaDomain + "/images/competitions/" + competitionName
        if (isHome) {
            competitionAvatarUrl += "_homebt"
        }


        val competitionAvatarThumbnailUrl = competitionAvatarUrl + "thumbnail.png"
        competitionAvatarUrl += ".png"

        this.fetchImage(competitionAvatarUrl, R.drawable.item_placeholder, competitionAvatarThumbnailUrl, view, false, this.defaultCallbacks)
    }

    fun fetchCompetitionBackground(name: String, view: ImageView) {
        val competitionBackgroundUrl = "http://" + this.mediaDomain + "/images/competitions/" + name + ".jpg"
        this.fetchImage(competitionBackgroundUrl, R.drawable.item_placeholder, competitionBackgroundUrl, view, false)
    }

    fun fetchCompetitionImage(name: String, view: ImageView) {
        val competitionLogoUrl = "http://" + this.mediaDomain + "/images/competitions/" + name + ".png"
        this.fetchImage(competitionLogoUrl, R.drawable.item_placeholder, competitionLogoUrl, view, false)
    }

    fun fetchDateImage(id: Int, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/dates/id" + id + "date.png", view, false)
    }

    /**
     * The file names count levels from one, so level 0 requests "lvl1_dorm_main.jpg".
     */
    fun fetchDormBkgdImage(level: Int, view: ImageView, pendingId: Int) {
        this.fetchImage("http://" + this.mediaDomain + "/images/dorms/lvl" + (level + 1) + "_dorm_main.jpg", pendingId, view, false)
    }

    /**
     * Same level shift as the background. The door type's suffix follows "_dorm_door", and the
     * file sits in "dorms_new" with a "v2_" prefix.
     */
    fun fetchDormDoorImage(level: Int, dtype: DormDoorType, view: ImageView, pendingId: Int) {
        this.fetchImage("http://" + this.mediaDomain + "/images/dorms_new/v2_lvl" + (level + 1) + "_dorm_door" + dtype.type + ".jpg", pendingId, view, false)
    }

    /**
     * The v3 doors are in "dorms_v3" and are PNGs rather than JPEGs.
     */
    fun fetchDormDoorImageV3(level: Int, dtype: DormDoorType, view: ImageView, pendingId: Int) {
        this.fetchImage("http://" + this.mediaDomain + "/images/dorms_v3/lvl" + (level + 1) + "_dorm_door" + dtype.type + ".png", pendingId, view, false)
    }

    fun fetchEventImage(id: Int, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/events/$id.jpg", view, false)
    }

    /**
     * The URL skips the item's folder and name resolution; it is always "/images/items/id<id>.png"
     * on the media domain.
     */
    fun fetchGroupAvatarImage(groupPictureItemId: Int, pendingId: Int, view: ImageView) {
        this.fetchImage(getGroupAvatarImageUrl(groupPictureItemId), pendingId, getGroupAvatarImageUrl(groupPictureItemId), view, false)
    }

    fun getGroupAvatarImageUrl(groupPictureItemId: Int): String {
        return "http://" + this.mediaDomain + "/images/items/id" + (groupPictureItemId) + ".png"
    }

    /**
     * The full background is a JPEG, and the "t1background.png" PNG is the preview key while it
     * loads. No placeholder is set, so the view is cleared if no preview is cached.
     */
    fun fetchGroupMissionBackgroundImage(missionId: Int, view: ImageView) {
        val bgName = "http://" + this.mediaDomain + "/images/groupmissions/gm" + missionId + "background.jpg"
        val bgThumb = "http://" + this.mediaDomain + "/images/groupmissions/gm" + missionId + "t1background.png"
        this.fetchImage(bgName, bgThumb, view, false)
    }

    fun fetchGroupMissionCustomActionImage(action_id: Int, view: ImageView) {
        run {
            val icon = "http://" + this.mediaDomain + "/images/groupmissions/groupmission_customaction_icon" + action_id + ".png"
            this.fetchImage(icon, view, false)
        }
    }

    fun fetchGroupMissionCustomActionSmallImage(action_id: Int, view: ImageView) {
        run {
            val icon = "http://" + this.mediaDomain + "/images/groupmissions/groupmission_customaction_small_icon" + action_id + ".png"
            this.fetchImage(icon, view, false)
        }
    }

    /**
     * The header and the preview key are the same URL, so only an exact cached copy can appear
     * before the download finishes.
     */
    fun fetchGroupMissionHeaderImage(missionId: Int, view: ImageView) {
        val bgName = "http://" + this.mediaDomain + "/images/groupmissions/gm" + missionId + "header.png"
        val bgThumb = "http://" + this.mediaDomain + "/images/groupmissions/gm" + missionId + "header.png"
        this.fetchImage(bgName, bgThumb, view, false)
    }

    /**
     * The thumbnail URL is always the preview key, so a full-size request shows a cached thumbnail
     * while the full image loads.
     */
    fun fetchGroupMissionImage(missionId: Int, isThumbnail: Boolean, view: ImageView) {
        val imageUrl = "http://" + this.mediaDomain + "/images/groupmissions/gm" + missionId + (if (isThumbnail) "thumbnail" else "") + ".png"
        val mediaImageUrl = "http://" + this.mediaDomain + "/images/groupmissions/gm" + missionId + "thumbnail.png"
        this.fetchImage(imageUrl, mediaImageUrl, view, false)
    }

    fun fetchGroupMissionSeriesHeaderImage(seriesId: Int, view: ImageView) {
        val bgName = "http://" + this.mediaDomain + "/images/groupmissions/gmseries" + seriesId + "header.png"
        val bgThumb = "http://" + this.mediaDomain + "/images/groupmissions/gmseries" + seriesId + "header.png"
        this.fetchImage(bgName, bgThumb, view, false)
    }

    fun fetchGroupMissionSeriesThumbnailImage(seriesId: Int, view: ImageView) {
        // This null is the preview key of the (url, thumbUrl, view, background) overload, which
        // uses pending id 0, so the view is cleared while loading.
        val url = "http://" + this.mediaDomain + "/images/groupmissions/series" + seriesId + "thumbnail.png"
        this.fetchImage(url, null, view, false)
    }

    /**
     * Resolves which item's id supplies the media folder. With the upgrade flag set, an item whose
     * baseId differs from its id is replaced by its base, and the flag is dropped from then on;
     * transmuteFromId links are then followed to the end. Unknown ids are returned unchanged.
     * Example: item 30 with base 20, where 20 was transmuted from 10, resolves to 10.
     */
    fun fetchIdforItem(itemId: Int, isUpgradeSelected: Boolean): Int {
        val item = SquidApplication.sharedApplication.techTree.getItem(itemId)
        if (item == null) {
            return itemId
        } else {
            if (isUpgradeSelected) {
                val baseId = item.baseId
                if (baseId != null && item.baseId != item.id) {
                    return this.fetchIdforItem(baseId, false)
                }
            }

            val transmuteFromId = item.transmuteFromId
            return if (transmuteFromId != null) this.fetchIdforItem(transmuteFromId, isUpgradeSelected) else itemId
        }
    }

    /**
     * Variation 0 means no variation suffix, and retina is off.
     */
    fun fetchItemDisplayImage(itemId: Int, isThumnail: Boolean, view: ImageView, callbacks: ImageSetterCallbacks?) {
        this.fetchItemDisplayImage(itemId, 0, isThumnail, view, callbacks, false)
    }

    /**
     * The age gate is checked first; if it applies, the view gets a bundled image and no request
     * is made. A null callbacks argument falls back to defaultCallbacks.
     */
    fun fetchItemDisplayImage(itemId: Int, variation: Int, isThumbnail: Boolean, view: ImageView, callbacks: ImageSetterCallbacks?, retina: Boolean) {
        var callbacks = callbacks
        if (this.overrideAdultContentItemImage(itemId, isThumbnail, view)) {
            return
        }

        if (callbacks == null) {
            callbacks = this.defaultCallbacks
        }
        val name = this.fetchImageNameForItem(itemId, this.upgradedItemFetchBaseImage)
        val path = this.getMediaPathUtility(itemId, this.upgradedItemFetchBaseImage)
        // Example: name "id42", thumbnail, variation 2 gives ".../id42_displayThumbnail_2.png"; a
        // variation of 0 or less adds nothing. With pending id 0 and no preview key, the view
        // stays empty until the image arrives.
        val displayImageUrl = "http://" + this.mediaDomain + path + name + "_display" + (if (isThumbnail) "Thumbnail" else "") + (if (variation > 0) "_$variation" else "") + ".png"
        this.fetchImage(displayImageUrl, 0, null, view, false, callbacks, retina)
    }

    fun fetchItemImage(itemId: Int, isThumbnail: Boolean, view: ImageView) {
        this.fetchItemImage(itemId, isThumbnail, view, false)
    }

    /**
     * Uses defaultCallbacks; item_placeholder is supplied by the overload below.
     */
    fun fetchItemImage(itemId: Int, isThumbnail: Boolean, view: ImageView, retina: Boolean) {
        this.fetchItemImage(itemId, isThumbnail, view, this.defaultCallbacks, retina)
    }

    /**
     * Resolves the name and folder with upgradedItemFetchBaseImage, so upgraded items can show
     * their base item's image on devices where that flag is set.
     */
    fun fetchItemImage(itemId: Int, isThumbnail: Boolean, view: ImageView, callbacks: ImageSetterCallbacks?, retina: Boolean) {
        var callbacks = callbacks
        if (callbacks == null) {
            callbacks = this.defaultCallbacks
        }

        if (this.overrideAdultContentItemImage(itemId, isThumbnail, view)) {
            return
        }

        val name = this.fetchImageNameForItem(itemId, this.upgradedItemFetchBaseImage)
        val path = this.getMediaPathUtility(itemId, this.upgradedItemFetchBaseImage)
        val imageThumbUrl = "http://" + this.mediaDomain + path + name + "thumbnail.png"
        // The full-size file name contains "~ipad", and fetchImage skips the "@2x" rewrite for any
        // URL containing "~ipad", so high-res devices request that file unchanged.
        val imageUrl = "http://" + this.mediaDomain + path + name + (if (!isThumbnail) "~ipad" else "thumbnail") + ".png"
        val mediaImageUrl = if (isThumbnail) imageThumbUrl else imageUrl
        this.fetchImage(imageUrl, R.drawable.item_placeholder, mediaImageUrl, view, false, callbacks, retina)
    }

    /**
     * Variant with a placeholder chosen by the caller. A full-size request asks for plain
     * "<name>.png" rather than the "~ipad" file, and the thumbnail URL is the preview key, so a
     * cached thumbnail can stand in while the full image loads.
     */
    fun fetchItemImage(itemId: Int, isThumbnail: Boolean, view: ImageView, pendingId: Int) {
        if (this.overrideAdultContentItemImage(itemId, isThumbnail, view)) {
            return
        }

        val name = this.fetchImageNameForItem(itemId, this.upgradedItemFetchBaseImage)
        val path = this.getMediaPathUtility(itemId, this.upgradedItemFetchBaseImage)
        val imageThumbUrl = "http://" + this.mediaDomain + path + name + "thumbnail.png"
        val imageUrl = "http://" + this.mediaDomain + path + name + (if (isThumbnail) "thumbnail" else "") + ".png"
        this.fetchImage(imageUrl, pendingId, imageThumbUrl, view, false, this.defaultCallbacks)
    }

    /**
     * Returns true after setting a bundled image when the tech-tree item is age-gated. Avatar
     * items, by type or sort type, get the unknown avatar image; all other items get the
     * restricted icon. Unknown and non-gated items return false, and the caller fetches normally.
     * The image is set on the view directly, without callbacks or URL tags.
     */
    private fun overrideAdultContentItemImage(itemId: Int, isThumbnail: Boolean, view: ImageView): Boolean {
        val item = SquidApplication.sharedApplication.techTree.getItem(itemId)
        if (item != null && item.shouldAgeGate()) {
            if (item.type == Item.Type.AVATAR || item.sortType == Item.SortType.AVATAR) {
                if (isThumbnail) {
                    view.setImageResource(ata.squid.common.R.drawable.avatar_unknown_thumbnail)
                } else {
                    view.setImageResource(ata.squid.common.R.drawable.avatar_unknown)
                }
            } else {
                view.setImageResource(ata.squid.common.R.drawable.icon_restricted)
            }
            return true
        }

        return false
    }

    /**
     * Requests "<name>.png" using the item's non-upgraded name and folder with no preview key, so
     * only pendingId is shown during the download, or nothing if pendingId is 0.
     */
    fun fetchItemImageWithoutPreloadingThumbnail(itemId: Int, view: ImageView, pendingId: Int) {
        if (this.overrideAdultContentItemImage(itemId, false, view)) {
            return
        }

        val name = this.fetchImageNameForItem(itemId, false)
        val path = this.getMediaPathUtility(itemId, false)
        this.fetchImage("http://" + this.mediaDomain + path + name + ".png", pendingId, null, view, false, this.defaultCallbacks)
    }

    /**
     * Example: worldId 2 and landId 40 give "world02_c_40" with catchUp, otherwise
     * "world02_nc_40". A bundled drawable found under the fixed package is set as the background
     * at once.
     */
    fun fetchLandBackgroundImage(worldId: Int, landId: Long, catchUp: Boolean, view: ImageView) {
        val application = SquidApplication.sharedApplication

        val lbname = if (catchUp) "world0" + worldId + "_c_" + landId else "world0" + worldId + "_nc_" + landId

        val id = application.resources.getIdentifier(lbname, "drawable", "ata.squid.kaw")
        if (id != 0) {
            view.setBackgroundResource(id)
        } else {
            // background = true makes fetchImage tag the view with MEDIASTORE_BG_URL and apply the
            // result as the background, leaving the foreground image alone.
            this.fetchImage("http://" + this.mediaDomain + "/images/map/" + lbname + ".jpg", view, true)
        }
    }

    /**
     * Same naming as fetchLandBackgroundImage, but the result goes to the foreground image.
     */
    fun fetchLandImage(worldId: Int, landId: Long, isCatchup: Boolean, view: ImageView) {
        val application = SquidApplication.sharedApplication

        val lbname = if (isCatchup) "world0" + worldId + "_c_" + landId else "world0" + worldId + "_nc_" + landId
        val id = application.resources.getIdentifier(lbname, "drawable", "ata.squid.kaw")

        if (id != 0) {
            view.setImageResource(id)
        } else {
            this.fetchImage("http://" + this.mediaDomain + "/images/map/" + lbname + ".jpg", view, false)
        }
    }

    /**
     * Uses the group-mission folder with the shindig id in place of a mission id, and the mission
     * thumbnail as the preview key.
     */
    fun fetchPartyBackgroundImage(shindigId: Int, view: ImageView) {
        val bgName = "http://" + this.mediaDomain + "/images/groupmissions/gm" + shindigId + "background.jpg"
        val bgThumb = "http://" + this.mediaDomain + "/images/groupmissions/gm" + shindigId + "thumbnail.png"
        this.fetchImage(bgName, bgThumb, view, false)
    }

    /**
     * Background ids are strings, giving "bg_<id>.png" with "bg_<id>thumbnail.png" as the preview
     * key.
     */
    fun fetchPetBackgroundImage(petBackgroundId: String, view: ImageView) {
        val imageUrl = "http://" + this.mediaDomain + "/images/pets/bg_" + petBackgroundId + ".png"
        val mediaImageUrl = "http://" + this.mediaDomain + "/images/pets/bg_" + petBackgroundId + "thumbnail.png"
        this.fetchImage(imageUrl, R.drawable.item_placeholder, mediaImageUrl, view, false, this.defaultCallbacks)
    }

    /**
     * The thumbnail URL is always the preview key, so a full-size request can show a cached
     * thumbnail first.
     */
    fun fetchPetSkinImage(skinId: Int, isThumbnail: Boolean, view: ImageView) {
        val imageUrl = "http://" + this.mediaDomain + "/images/pets/skin_" + skinId + (if (isThumbnail) "thumbnail" else "") + ".png"
        val mediaImageUrl = "http://" + this.mediaDomain + "/images/pets/skin_" + skinId + "thumbnail.png"
        this.fetchImage(imageUrl, R.drawable.item_placeholder, mediaImageUrl, view, false, this.defaultCallbacks)
    }

    fun fetchProductImage(name: String, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/products/product_" + name + ".png", R.drawable.item_placeholder, view, false)
    }

    fun fetchPromotionAssetImage(name: String, view: ImageView, pendingResId: Int) {
        this.fetchImage("http://" + this.mediaDomain + "/images/promotion_assets/$name.png", pendingResId, view, false)
    }

    fun fetchQuestBackground(id: Int, view: ImageView) {
        val bgName = "http://" + this.mediaDomain + "/images/quest/quest_background_$id.jpg"
        this.fetchImage(bgName, R.drawable.item_placeholder, bgName, view, false)
    }

    fun fetchQuestNPCPortrait(npcId: Int, view: ImageView) {
        val bgName = "http://" + this.mediaDomain + "/images/npc/npc_" + npcId + "_portrait.png"
        this.fetchImage(bgName, R.drawable.item_placeholder, bgName, view, false)
    }

    fun fetchQuestNPCThumbnail(npcId: Int, view: ImageView, isLarge: Boolean) {
        this.fetchQuestNPCThumbnail(npcId, R.drawable.item_placeholder, view, isLarge)
    }

    /**
     * isLarge chooses "_large_thumbnail.png" over "_thumbnail.png"; the URL also serves as its own
     * preview key.
     */
    fun fetchQuestNPCThumbnail(npcId: Int, pendingDrawableResId: Int, view: ImageView, isLarge: Boolean) {
        var bgName: String
        if (isLarge) {
            bgName = "http://" + this.mediaDomain + "/images/npc/npc_" + npcId + "_large_thumbnail.png"
        } else {
            bgName = "http://" + this.mediaDomain + "/images/npc/npc_" + npcId + "_thumbnail.png"
        }

        this.fetchImage(bgName, pendingDrawableResId, bgName, view, false)
    }


    fun fetchStorePromoBackgroundImage(name: String, view: ImageView, pendingDrawableId: Int) {
        this.fetchImage("http://" + this.mediaDomain + "/images/store_promo_splash/promo_splash_$name.png", pendingDrawableId, null, view, false)
    }

    fun fetchStorePromoBannerImage(name: String, view: ImageView, pendingDrawableId: Int) {
        this.fetchImage("http://" + this.mediaDomain + "/images/store_promo_banner/promo_banner_$name.png", pendingDrawableId, null, view, false)
    }

    fun fetchStorePromoCarouselImage(name: String, view: ImageView, pendingDrawableId: Int) {
        this.fetchImage("http://" + this.mediaDomain + "/images/store_promo_carousel/promo_carousel_$name.png", pendingDrawableId, null, view, false)
    }

    /**
     * The name is used as the whole file name, extension included. A null or empty name shows the
     * pending drawable at once and fetches nothing.
     */
    fun fetchStorePromoCarouselImageWithFullName(name: String?, view: ImageView, pendingDrawableId: Int) {
        if (name == null || name == "") {
            view.setImageResource(pendingDrawableId)
        } else {
            this.fetchImage("http://" + this.mediaDomain + "/images/store_promo_carousel/" + (name), pendingDrawableId, null, view, false)
        }
    }

    fun fetchSubscriptionCarouselImage(name: String, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/store_promo_carousel/sub_carousel_$name.png", R.drawable.item_placeholder, null, view, false)
    }

    fun fetchSubscriptionSplashImage(name: String, view: ImageView) {
        this.fetchImage("http://" + this.mediaDomain + "/images/store_promo_splash/sub_splash_$name.png", R.drawable.item_placeholder, null, view, false)
    }

    fun fetchTargetedOfferBackground(name: String, view: ImageView) {
        val backgroundUrl = "http://" + this.mediaDomain + "/images/targeted_offers/$name.jpg"
        this.fetchImage(backgroundUrl, R.drawable.item_placeholder, backgroundUrl, view, false)
    }

    fun fetchTargetedOfferBannerBackground(name: String, view: ImageView) {
        val backgroundUrl = "http://" + this.mediaDomain + "/images/targeted_offers/$name.png"
        this.fetchImage(backgroundUrl, R.drawable.item_placeholder, backgroundUrl, view, false)
    }

    fun fetchTargetedOfferMarketplaceTileImage(name: String, isThumbnail: Boolean, view: ImageView) {
        val imageUrl = "http://" + this.mediaDomain + "/images/targeted_offers/marketplace/" + name + (if (isThumbnail) "thumbnail" else "") + ".png"
        this.fetchImage(imageUrl, R.drawable.item_placeholder, imageUrl, view, false)
    }

    /**
     * Returns the media folder of the item that fetchIdforItem resolves to. It falls back to
     * "/images/items/" when the application, the tech tree or that item is missing, or when the
     * item has no mediaPath. Callers append the file name directly after it. This lookup does not
     * stop at an asset name as fetchImageNameForItem does, so in a base or transmute chain the
     * name and the folder can come from different items.
     */
    fun getMediaPathUtility(itemId: Int, isUpgradeSelected: Boolean): String {
        val application = SquidApplication.sharedApplication
        var mediaPath = "/images/items/"
        if (application == null || application.techTree == null) {
            return mediaPath
        } else {
            val item = application.techTree.getItem(fetchIdforItem(itemId, isUpgradeSelected))
            if (item == null) {
                return mediaPath
            } else {
                mediaPath = item.mediaPath ?: "/images/items/" 
                return mediaPath
            }
        }
    }

    /**
     * The short fetchImage overloads only fill in defaults, and all of them end in the
     * seven-argument version. Unless given, the defaults are no preview key, pending id 0 (clear
     * the view), defaultCallbacks and retina off.
     */
    private fun fetchImage(url: String, view: ImageView, background: Boolean) {
        this.fetchImage(url, null, view, background)
    }

    private fun fetchImage(url: String, pendingDrawableResId: Int, view: ImageView, background: Boolean) {
        this.fetchImage(url, pendingDrawableResId, null, view, background)
    }

    /**
     * The only public overload in this set; it uses defaultCallbacks with retina off.
     */
    fun fetchImage(url: String, pendingDrawableResId: Int, thumbUrl: String?, view: ImageView, background: Boolean) {
        this.fetchImage(url, pendingDrawableResId, thumbUrl, view, background, this.defaultCallbacks)
    }

    private fun fetchImage(url: String, thumbUrl: String?, view: ImageView, background: Boolean) {
        this.fetchImage(url, 0, thumbUrl, view, background)
    }

    private fun fetchImage(url: String, pendingDrawableResId: Int, thumbUrl: String?, view: ImageView, background: Boolean, callbacks: ImageSetterCallbacks) {
        this.fetchImage(url, pendingDrawableResId, thumbUrl, view, background, callbacks, false)
    }

    /**
     * Core loader. It rewrites the URLs for high resolution, tags the view with the URL, and posts
     * one runnable to the main thread. On a cache hit, the runnable sets the bitmap if the view
     * still wants this URL. On a miss, it shows a cached preview, a placeholder or nothing, then
     * starts a MediaStoreTask. A null view returns without doing anything.
     */
    private fun fetchImage(url: String, pendingDrawableResId: Int, thumbUrl: String?, view: ImageView?, background: Boolean, callbacks: ImageSetterCallbacks, retina: Boolean) {
        if (view == null) {
            return
        } else {
            var url = url
            var thumbUrl = thumbUrl
            if (this.highRes || retina) {
                if (!url.contains("@2x") && !url.contains("~ipad")) {
                    val dotPos = url.lastIndexOf(".")
                    val rest = url.substring(0, dotPos)
                    val suffix = url.substring(dotPos, url.length)
                    url = "$rest@2x$suffix"
                }
            }


            // The preview key is rewritten only when highRes is set, not for a retina request, and
            // without the "@2x" or "~ipad" check.
            if (thumbUrl != null && this.highRes) {
                val dotPos = thumbUrl.lastIndexOf(".")
                val rest = thumbUrl.substring(0, dotPos)
                val suffix = thumbUrl.substring(dotPos, thumbUrl.length)
                thumbUrl = "$rest@2x$suffix"
            }

            // Built from the final URL, so the task downloads the same variant the cache is keyed
            // by.
            val request = HttpGet(url)

            // Foreground and background use separate tags, so one view can load an image and a
            // background at the same time. A later call for the same view, as with a recycled list
            // row, overwrites the tag, and the hit runnable then skips the stale bitmap.
            if (!background) {
                view.setTag(R.string.MEDIASTORE_URL, url)
            } else {
                view.setTag(R.string.MEDIASTORE_BG_URL, url)
            }

            var runnableWork: Runnable
            val finalUrl = url
            val finalThumbnailUrl = thumbUrl
            // The hit check holds the cache monitor; the runnable itself runs later on the main
            // thread, after the lock has been released.
            synchronized(this.cache) {
                val cachedBitmap = this.cache.get(url)
                if (cachedBitmap != null) {
                    runnableWork = Runnable {
                        // The view is updated only if its tag still equals this URL when the
                        // runnable runs, so the newest request for the view wins.
                        if (!background && finalUrl == view.getTag(R.string.MEDIASTORE_URL)) {
                            val d = BitmapDrawable(this@MediaStore.context.resources, cachedBitmap)
                            callbacks.setImage(view, d)
                        } else if (background && finalUrl == view.getTag(R.string.MEDIASTORE_BG_URL)) {
                            val d = BitmapDrawable(this@MediaStore.context.resources, cachedBitmap)
                            callbacks.setBackground(view, d)
                        }
                    }
                } else {
                    // On a miss, the view first gets something to show: a cached preview if the
                    // preview key hits, otherwise nothing when pendingDrawableResId is 0,
                    // otherwise the placeholder. These steps do not check the view's tag.
                    runnableWork = Runnable {
                        var bitmap: Bitmap? = null
                        if (finalThumbnailUrl != null) {
                            bitmap = this@MediaStore.cache.get(finalThumbnailUrl)
                        }

                        // A cached preview for a background is set on the view directly rather
                        // than through callbacks.
                        if (bitmap != null) {
                            val d = BitmapDrawable(this@MediaStore.context.resources, bitmap)
                            if (!background) {
                                callbacks.setImage(view, d)
                            } else {
                                view.setBackgroundDrawable(d)
                            }
                        } else if (pendingDrawableResId == 0) {
                            if (!background) {
                                callbacks.setImage(view, null)
                            } else {
                                view.setBackgroundDrawable(null)
                            }
                        } else {
                            if (!background) {
                                callbacks.setImageResId(view, pendingDrawableResId)
                            } else {
                                view.setBackgroundResource(pendingDrawableResId)
                            }
                        }

                        // Started from the main thread inside the runnable, on AsyncTask's shared
                        // thread pool, with the request passed as its argument.
                        try {
                            MediaStoreTask(
                                view,
                                this@MediaStore.cache,
                                finalUrl,
                                this@MediaStore.context,
                                background,
                                callbacks,
                                this@MediaStore.assetDirectory
                            )
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request)
                        } catch (e: RejectedExecutionException) {
                            // A rejected task is only logged; the preview or placeholder set above
                            // stays on the view.
                            DebugLog.wtf("MediaStoreTask rejected by AsyncTask.")
                        }
                    }
                }
            }

            // Posted even when already on the main thread, so the view always changes after
            // fetchImage returns.
            Handler(Looper.getMainLooper()).post(runnableWork)
        }
    }

    /**
     * Plain setters on the ImageView, used whenever a caller passes no callbacks.
     */
    private val defaultCallbacks: ImageSetterCallbacks = object : ImageSetterCallbacks {
        override fun setImage(view: ImageView, drawable: Drawable?) {
            view.setImageDrawable(drawable)
        }

        override fun setImageResId(view: ImageView, id: Int) {
            view.setImageResource(id)
        }

        override fun setBackground(view: ImageView, drawable: Drawable?) {
            view.setBackgroundDrawable(drawable)
        }
    }

    /**
     * Resolves the base file name for an item. In order: a missing tech tree or unknown item gives
     * "id<itemId>"; next comes the image split-test asset; then the item's own non-empty
     * assetName; then, with ignoreUpgrades, the base item's name; then the transmute source's
     * name; otherwise "id<itemId>". Example: item 42 without an asset name, transmuted from 17
     * whose assetName is "gem", resolves to "gem".
     */
    private fun fetchImageNameForItem(itemId: Int, ignoreUpgrades: Boolean): String {
        val application = SquidApplication.sharedApplication
        val imageTestConfig = application.accountStore?.itemImagesTestingConfig?.get(itemId)
        val techTree = application.techTree ?: return "id" + itemId

        val item = techTree.getItem(itemId)
        if (item == null) {
            return "id" + itemId
        } else if (application.accountStore.getSplitTestVariationForTest(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW &&
                imageTestConfig != null &&
                imageTestConfig.splitTestName == application.accountStore.getSplitTestVariationBaseName(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) &&
                imageTestConfig.variation == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW) {
            return imageTestConfig.assetName
        } else if (item.assetName != null && item.assetName.isNotEmpty()) {
            return item.assetName!!
        } else {
            // The base is resolved with the flag cleared, so the base's own base is not followed.
            if (ignoreUpgrades) {
                val baseId = item.baseId
                if (baseId != null && item.baseId != item.id) {
                    return this.fetchImageNameForItem(baseId, false)
                }
            }

            // Keeps the caller's ignoreUpgrades flag while following transmute sources.
            val transmuteFromId = item.transmuteFromId
            if (transmuteFromId != null) {
                return this.fetchImageNameForItem(transmuteFromId, ignoreUpgrades)
            } else {
                return "id" + itemId
            }
        }
    }

    /**
     * Handles the asset_invalidations block of a server response, then calls
     * nestedCallback.onSuccess with the unchanged data. When no deletion pass is queued, the
     * callback runs synchronously on the calling thread, so a FriendlyException it throws
     * propagates to the caller. After a deletion pass, the callback runs on the main thread
     * instead. The stored invalidation id is only ever replaced by a larger one.
     */
    @Throws(JSONException::class, RemoteClient.FriendlyException::class)
    fun updateAssetCacheAsync(data: JSONObject, nestedCallback: RemoteClient.Callback<JSONObject?>) {
        // A missing block, or one that Model.create cannot turn into a result, leaves the cache
        // untouched.
        val assetInvalidationsJson: JSONObject? = data.optJSONObject("asset_invalidations")
        if (assetInvalidationsJson == null) {
            nestedCallback.onSuccess(data)
            return
        }
        val assetInvalidationsResult: AssetInvalidationResult = Model.create(AssetInvalidationResult::class.java, assetInvalidationsJson) ?: run {
            nestedCallback.onSuccess(data)
            return
        }

        val lastInvalidationReceived: Int = AssetInvalidationSharedPreferences.getLastInvalidationIdReceived()
        val latestServerInvalidationId: Int = assetInvalidationsResult.latestInvalidationId

        // Equal ids mean there is nothing new. A lower server id is logged as unexpected but is
        // also passed through without touching the cache or the stored id.
        if (latestServerInvalidationId == lastInvalidationReceived) {
            nestedCallback.onSuccess(data)
            return
        } else if (latestServerInvalidationId < lastInvalidationReceived) {
            DebugLog.e("UNEXPECTED: Server asset_invalidation_id (${assetInvalidationsResult.latestInvalidationId}) is less than client's ($lastInvalidationReceived)")
            nestedCallback.onSuccess(data)
            return
        } else {
            // A new single-thread executor for each update keeps deletion off the calling thread.
            // Calling shutdown() right after submitting lets the queued task finish and then ends
            // the thread.
            val cacheClearExecutor: ExecutorService = Executors.newSingleThreadExecutor()

            // NEW_CLIENT_ASSET_INVALIDATION_ID means no invalidation was ever recorded. Instead of
            // applying a list, the whole old-directory cache is purged, and the latest id is stored
            // right away without waiting for the purge.
            if (lastInvalidationReceived == AssetInvalidationSharedPreferences.NEW_CLIENT_ASSET_INVALIDATION_ID) {
                try {
                    cacheClearExecutor.submit(Runnable {
                        try {
                            removeAllCachedAssetsFromOldDirectory()
                        } catch (e: Exception) {
                            DebugLog.e("An Exception was encountered in removeAllCachedAssetsFromOldDirectory()", e)
                        }
                    })
                } catch (e: RejectedExecutionException) {
                    DebugLog.e("Purge old asset cache task rejected \u2014 executor may be shut down", e)
                } finally {
                    cacheClearExecutor.shutdown()
                }

                // Stored and reported before the purge has finished, so the response proceeds
                // while old files may still be in the middle of being deleted.
                AssetInvalidationSharedPreferences.updateLastInvalidationIdReceived(assetInvalidationsResult.latestInvalidationId)
                nestedCallback.onSuccess(data)
            } else if (assetInvalidationsResult.invalidations != null && assetInvalidationsResult.invalidations!!.isNotEmpty()) {
                // Deletes each named asset, logging and skipping per-name failures so one bad
                // entry does not stop the rest. It then records the new id and hands the response
                // to the main thread.
                val cacheClearingTask: Callable<Any?> = Callable {
                    val assetInvalidationsArray = assetInvalidationsResult.invalidations
                    for (fileName in assetInvalidationsArray!!) {
                        try {
                            removeCachedAsset(fileName)
                        } catch (e2: Exception) {
                            DebugLog.e("Failed to delete file: $fileName", e2)
                        }
                    }
                    // Recorded only after every name has been tried, so if the process dies
                    // partway through, the old id remains and the list is applied again on a later
                    // response.
                    AssetInvalidationSharedPreferences.updateLastInvalidationIdReceived(assetInvalidationsResult.latestInvalidationId)

                    // A FriendlyException thrown by onSuccess here cannot reach the original
                    // caller, so it is turned into an onFailure call carrying the exception's
                    // failure.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            nestedCallback.onSuccess(data)
                        } catch (e1: RemoteClient.FriendlyException) {
                            nestedCallback.onFailure(e1.makeFailure())
                        }
                    }
                    null
                }
                // Wrapped in a FutureTask so the Callable can be passed to execute; the task's
                // result is not read afterwards.
                val task = FutureTask(cacheClearingTask)
                try {
                    cacheClearExecutor.execute(task)
                } catch (e: RejectedExecutionException) {
                    // If the executor refuses the task, the response still proceeds, but the id is
                    // not stored, so the same invalidations are tried again on a later response.
                    nestedCallback.onSuccess(data)
                    DebugLog.e("Cache Invalidation Task rejected \u2014 executor may be shut down", e)
                } finally {
                    cacheClearExecutor.shutdown()
                }
            } else {
                // A newer id with no names to delete: the id is simply recorded.
                AssetInvalidationSharedPreferences.updateLastInvalidationIdReceived(assetInvalidationsResult.latestInvalidationId)
                nestedCallback.onSuccess(data)
            }
        }
    }

    /**
     * TAG labels the mergeAll log message; the two fractions are the heap share and the
     * current-memory share used by calculateCacheSize.
     */
    companion object {
        const val TAG: String = "ata.squid.core.stores.MediaStore"

        /**
         * One sixteenth of maxMemory, the share used when the total-memory share comes to 10 MiB
         * or less.
         */
        const val MEDIA_STORE_MAX_MEMORY_PORTION = 0.0625f
        const val MEDIA_STORE_MAX_MEMORY_PORTION_ON_TOTAL_MEM = 0.30f
    }
}
