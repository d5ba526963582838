package com.mapbox.vision.utils

import android.content.Context
import com.mapbox.vision.BuildConfig
import com.mapbox.vision.mobile.core.prefs.UserPrefs
import java.io.File
import java.io.FileOutputStream

object VreUtils {

	private const val VRE_RESOURCES_DIR = "resources"

	fun resourcesPath(context: Context): String {
		return File(context.cacheDir, VRE_RESOURCES_DIR).absolutePath
	}

	private var vreResourcesPrepared = false

	/**
	 * Copies the bundled assets to the cache directory when the stored vision version differs.
	 */
	internal fun prepareResources(context: Context) {
		if (vreResourcesPrepared) {
			return
		}

		val visionVersion = UserPrefs.Impl.visionVersion
		// Copy runs only when the stored version differs, so later launches reuse the cache. The
		// version is stored only once the copy is complete, so a failed copy is tried again.
		if (visionVersion.get() != BuildConfig.VERSION_NAME) {
			copyVreResourcesToCache(context)
			visionVersion.set(BuildConfig.VERSION_NAME)
		}
		vreResourcesPrepared = true
	}

	private fun copyVreResourcesToCache(
		context: Context,
		assetPath: String = VRE_RESOURCES_DIR,
		targetCacheFile: File = File(context.cacheDir, VRE_RESOURCES_DIR)
	) {
		val assets = context.assets
		// AssetManager.list returns an empty array for a plain file, so an empty listing means a
		// leaf asset that is copied byte for byte.
		assets.list(assetPath)?.let { files ->
			if (files.isEmpty()) {
				assets.open(assetPath).use { from ->
					val outFile = FileOutputStream(targetCacheFile.absolutePath)
					outFile.use { to ->
						from.copyTo(to)
						to.flush()
					}
				}
			} else {
				// Recursion mirrors the asset tree under the cache directory.
				targetCacheFile.delete()
				targetCacheFile.mkdir()
				files.forEach {
					copyVreResourcesToCache(context, "$assetPath/$it", File(targetCacheFile, it))
				}
			}
		}
	}
}
