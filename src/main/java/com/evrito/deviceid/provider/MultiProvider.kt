/*
 * Exposes this app's SharedPreferences files to other processes through a content provider, and
 * gives callers companion helpers to build the matching URIs, values and queries. The authority is
 * shared mutable state in the companion: attachInfo prefixes it with the package name and rebuilds
 * the matcher and base URLs, and updateProviderData repoints them so the client helpers target
 * another app's provider. Query, update and delete take the preference file name from the second
 * path segment, served by a cached PreferenceInteractor, and the key from the third segment or the
 * values. Only string reads and writes are served; insert and getType only log.
 */
package com.evrito.deviceid.provider

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import com.evrito.deviceid.Logger
import com.evrito.deviceid.logging.MessageType
import java.util.HashMap

class MultiProvider : ContentProvider() {
    companion object {
        const val KEY = "key"
        const val VALUE = "value"

        /**
         * Starts as the bare suffix; the two URL strings below capture its value at
         * initialization, so any change here must also rebuild them, as updateProviderData and
         * attachInfo do.
         */
        var PROVIDER_NAME = DEFAULT_PROVIDER_NAME
        private var URL_STRING = "content://$PROVIDER_NAME/string/"
        private var URL_PREFERENCES = "content://$PROVIDER_NAME/prefs/"
        const val CODE_STRING = 1
        const val CODE_PREFS = 5
        const val CODE_REMOVE_KEY = 6

        /**
         * Replaced rather than edited whenever the authority changes, because its patterns are
         * registered under a fixed authority string.
         */
        var mUriMatcher:  UriMatcher? = UriMatcher(UriMatcher.NO_MATCH)

        init {
            mUriMatcher?.addURI(PROVIDER_NAME, "string/*/*", CODE_STRING)
            mUriMatcher?.addURI(PROVIDER_NAME, "prefs/*/", CODE_PREFS)
            mUriMatcher?.addURI(PROVIDER_NAME, "prefs/*/*", CODE_REMOVE_KEY)
        }

        /**
         * Repoints the matcher and both base URLs at newProviderName; later createQueryUri calls
         * build URIs for that authority until it is called again.
         */
        fun updateProviderData(newProviderName: String) {
            PROVIDER_NAME = newProviderName
            mUriMatcher = UriMatcher(UriMatcher.NO_MATCH)
            mUriMatcher?.addURI(PROVIDER_NAME, "string/*/*", CODE_STRING)
            mUriMatcher?.addURI(PROVIDER_NAME, "prefs/*/", CODE_PREFS)
            mUriMatcher?.addURI(PROVIDER_NAME, "prefs/*/*", CODE_REMOVE_KEY)
            URL_STRING = "content://$PROVIDER_NAME/string/"
            URL_PREFERENCES = "content://$PROVIDER_NAME/prefs/"
        }

        /**
         * Returns the "value" column of the first row, or defaultVal when the cursor is null or
         * has no rows; the cursor is closed only when it had a row.
         */
        fun extractStringFromCursor(cursor: Cursor?, defaultVal : String?) : String? {
            var resVal = defaultVal
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    resVal = cursor.getString(cursor.getColumnIndex(VALUE))
                    cursor.close()
                }
            }
            return resVal
        }

        fun createQueryUri(prefFileName: String, key: String, prefType: Int) : Uri {
            val uri : Uri
            when (prefType) {
                CODE_STRING -> {
                    uri = Uri.parse(URL_STRING + prefFileName + "/" + key)
                }
                CODE_PREFS, CODE_REMOVE_KEY -> {
                    uri = Uri.parse(URL_PREFERENCES + prefFileName + "/" + key)
                }
                else -> {
                    Logger.logMessage("Provider unsupported type:$prefType", MessageType.E)
                    // Unknown types fall back to the prefs base plus the file name with no
                    // trailing slash.
                    uri =  Uri.parse(URL_PREFERENCES + prefFileName)
                }
            }
            return uri
        }

        /**
         * Packs key and value under the "key" and "value" columns that update reads back; Int,
         * String, Long and Boolean are stored, null becomes an explicit null value, and any other
         * type leaves only the key after logging.
         */
        fun <T> createContentValues(key: String, value: T): ContentValues {
            val cv = ContentValues()
            cv.put(KEY, key)
            when (value) {
                is Int -> {
                    cv.put(VALUE, value)
                }
                is String -> {
                    cv.put(VALUE, value)
                }
                is Long -> {
                    cv.put(VALUE, value)
                }
                is Boolean -> {
                    cv.put(VALUE, value)
                }
                else -> {
                    if (value == null) {
                        // The cast selects the ByteArray overload of put so a null can be stored
                        // under VALUE.
                        cv.put(VALUE, null as? ByteArray)
                    } else {
                        Logger.logMessage("Provider unsupported type:", MessageType.E)
                    }
                }
            }
            return cv
        }

        fun performQuery(uri: Uri, nameContentResolver: ContentResolver): Cursor? {
            // From Jelly Bean on, the overload with an extra cancellation signal argument is used,
            // passed as null.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                nameContentResolver.query(uri, null, null, null, null, null)
            } else {
                nameContentResolver.query(uri, null, null, null, null)
            }
        }
    }

    /**
     * One interactor per preference file name for this provider instance, read and filled only
     * inside the synchronized getPreferenceInteractor.
     */
    private val mPreferenceMap: MutableMap<String, PreferenceInteractor> = HashMap()
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        // Prefixes whatever the shared PROVIDER_NAME holds at this point, turning the default
        // suffix into "<package>.MultiProvider"; the matcher and URLs are rebuilt because they
        // still carry the unprefixed name.
        PROVIDER_NAME = info.applicationInfo.packageName + PROVIDER_NAME
        mUriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        mUriMatcher?.addURI(PROVIDER_NAME, "string/*/*", CODE_STRING)
        mUriMatcher?.addURI(PROVIDER_NAME, "prefs/*/", CODE_PREFS)
        mUriMatcher?.addURI(PROVIDER_NAME, "prefs/*/*", CODE_REMOVE_KEY)
        URL_STRING = "content://$PROVIDER_NAME/string/"
        URL_PREFERENCES = "content://$PROVIDER_NAME/prefs/"
    }
    /**
     * Returns the cached interactor, or creates and caches one; gives null when context is not yet
     * set or construction throws, and such failures are not cached, so a later call retries.
     */
    @Synchronized
    fun getPreferenceInteractor(preferenceName: String) : PreferenceInteractor? {
        if (mPreferenceMap.containsKey(preferenceName)) {
            return mPreferenceMap[preferenceName]
        } else {
            var value : PreferenceInteractor? = null
            try {
                context?.let { context ->
                    value = PreferenceInteractor(context, preferenceName)
                    mPreferenceMap[preferenceName] = value!!
                }
            } catch (ex : Exception) {
                Logger.logMessage("Preference interactor create failed:${ex.message}", MessageType.I)
            }
            return value
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        var retCursor: Cursor? = null
        // The second segment is the file name for both string and prefs URIs; a URI with fewer
        // than two segments throws here before any matching.
        val prefNameUri = uri.pathSegments[1]
        val prefInteractor = getPreferenceInteractor(prefNameUri)
        prefInteractor?.let {
            val uriCode = mUriMatcher?.match(uri)
            when (uriCode) {
                CODE_STRING -> {
                    val key = uri.pathSegments[2]
                    // A missing key gives a null cursor rather than an empty one, so
                    // extractStringFromCursor falls back to its default.
                    if (it.hasKey(key)) {
                        retCursor = preferenceToCursor(it.getString(key))
                    }
                }
            }
        }
        return retCursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        Logger.logMessage("Provider insert unsupported:$uri", MessageType.E)
        return null
    }

    /**
     * Key and value come from the ContentValues, not the URI path; only CODE_STRING URIs write,
     * other codes are ignored without logging, and the count returned is always 0.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        values?.let { contentValues ->
            val prefNameUri = uri.pathSegments[1]
            val prefInteractor = getPreferenceInteractor(prefNameUri)
            prefInteractor?.let {
                val key = contentValues.getAsString(KEY)
                when (mUriMatcher?.match(uri)) {
                    CODE_STRING -> {
                        it.setString(key, contentValues.getAsString(VALUE))
                    }
                }
            }
        } ?: Logger.logMessage("Content Values are null!", MessageType.E)
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val prefNameUri = uri.pathSegments[1]
        val prefInteractor = getPreferenceInteractor(prefNameUri)
        prefInteractor?.let {
            when (mUriMatcher?.match(uri)) {
                CODE_REMOVE_KEY -> {
                    // Removes the key named by the third path segment, while CODE_PREFS below
                    // wipes the whole file.
                    it.removePref(uri.pathSegments[2])
                }
                CODE_PREFS -> {
                    it.clearPreference()
                }
                else -> Logger.logMessage("Unsupported uri :$uri", MessageType.E)
            }
        }
        return 0
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? {
        Logger.logMessage("Provider get type unsupported:$uri", MessageType.E)
        return null
    }

    /**
     * Builds a one-column, one-row cursor whose column name matches what extractStringFromCursor
     * reads.
     */
    private fun <T> preferenceToCursor(value: T): MatrixCursor {
        val columns = arrayOf(VALUE)
        val matrixCursor = MatrixCursor(columns, 1)
        matrixCursor.newRow()
            .add(value)
        return matrixCursor
    }
}
