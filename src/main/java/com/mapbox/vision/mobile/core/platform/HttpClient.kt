package com.mapbox.vision.mobile.core.platform

import com.mapbox.vision.utils.VisionLogger
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Wrapper class to perform HTTPRequests
 * Used internally by C++ part of Vision SDK
 */
internal abstract class HttpClient {
    /**
     * Read outside the lock in ifPeerNonNull, so it must be volatile for a reset made by resetPeer
     * on another thread to be seen by the OkHttp callback threads.
     */
    @Volatile
    protected var peer: Long = 0
    protected abstract fun resetPeer()

    init {
        // This runs from the base constructor, before Impl's lock and client are initialised, so
        // initialize must not reach back into them.
        initialize()
    }

    @Throws(Throwable::class)
    external protected fun finalize()

    external private fun initialize()

    /**
     * Perform httpGet
     *
     * @param id to be passed to native side
     * @param url
     */
    abstract fun httpGet(id: Long, url: String)

    /**
     * Perform httpPost
     *
     * @param id to be passed to native side
     * @param url
     * @param data string to be sent
     */
    abstract fun httpPost(id: Long, url: String, data: String)

    /**
     * Perform httpPostFile
     *
     * @param id to be passed to native side
     * @param url
     * @param filePath to be uploaded
     * @param properties form fields to be sent along with the file
     */
    abstract fun httpPostFile(id: Long, url: String, filePath: String, properties: Map<String, String>)

    external protected fun onHttpSuccess(id: Long, url: String, code: Int, responseBody: String)

    external protected fun onHttpFailure(id: Long, url: String, code: Int, errorMessage: String)

    abstract fun getMediaType(filePath: String): MediaType?

    /**
     * Default implementation of HttpClient
     */
    internal class Impl : HttpClient() {
        private val lock = Any()
        private val client = OkHttpClient.Builder().build()

        companion object {

            // Media Types
            private val MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8")!!
            private val MEDIA_TYPE_PNG = MediaType.parse("image/png")!!
            private val MEDIA_TYPE_MP4 = MediaType.parse("video/mp4")!!
        }

        /**
         * Wrapper to sync access to peer
         */
        private fun ifPeerNonNull(runnable: () -> Unit) {
            // The first check skips the lock once peer is 0. The second check, under the same lock
            // resetPeer takes, means no callback can start after resetPeer returns.
            if (peer != 0L) {
                synchronized(lock) {
                    if (peer != 0L) {
                        runnable()
                    }
                }
            }
        }


        /**
         * Common request process
         *
         * @param id to be passed to native side
         * @param url
         * @param request that be configured with parameters
         */
        private fun processRequest(id:Long, url:String, request: Request) {
            try {
                // enqueue returns at once, and the callbacks below run later on OkHttp's
                // dispatcher threads, not on the caller's thread.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        ifPeerNonNull {
                            // A transport failure has no HTTP status, so code 0 marks it apart
                            // from any real response; the message is the exception's.
                            onHttpFailure(id, url, 0, e.message.toString())
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        ifPeerNonNull {
                            if (response.isSuccessful) {
                                // string() reads the whole body into memory and closes the
                                // response.
                                onHttpSuccess(id, url, response.code(), response.body()!!.string())
                            } else {
                                // A non-2xx response is still a failure, but it carries the real
                                // status code and the server's body as the message.
                                onHttpFailure(id, url, response.code(), response.body()!!.string())
                            }
                        }
                        // Closes a response that arrives after resetPeer, whose body nobody read.
                        response.close()
                    }
                })
            } catch (ex: IOException) {
                ifPeerNonNull {
                    // A failure caught here reports code 0 with the exception's message.
                    onHttpFailure(id, url, 0, ex.message.toString())
                }
            }

        }

        override fun httpGet(id: Long, url: String) {
            val request = Request.Builder()
                .url(url)
                .build()

            processRequest(id, url, request)
        }

        override fun httpPost(id: Long, url: String, data: String) {
            val body = RequestBody.create(MEDIA_TYPE_JSON, data)

            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            processRequest(id, url, request)

        }

        override fun httpPostFile(id: Long, url: String, filePath: String, properties: Map<String, String>) {
            val f = File(filePath)
            val mediaType = getMediaType(filePath)

            // The form fields go in first, so the file is always the last part, under the field
            // name "file".
            val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

            properties.entries.forEach {
                bodyBuilder.addFormDataPart(it.key, it.value)
            }

            // mediaType is null for an unknown extension, and the file part is then sent with no
            // content type.
            val requestBody = bodyBuilder.addFormDataPart("file", f.name, RequestBody.create(mediaType, f)).build()

            val request = Request.Builder().url(url).post(requestBody).build()

            processRequest(id, url, request)

        }

        override fun getMediaType(filePath: String): MediaType? {
            return when {
                // This checks only the suffix and is case-sensitive. "a.PNG" falls through to
                // null, while "xpng" with no dot still matches PNG.
                filePath.endsWith("png") -> MEDIA_TYPE_PNG
                filePath.endsWith("mp4") -> MEDIA_TYPE_MP4
                filePath.endsWith("json") -> MEDIA_TYPE_JSON
                else -> {
                    VisionLogger.e(javaClass.simpleName, "Cannot infer mediatype from filename : $filePath")
                    null
                }
            }
        }

        override fun resetPeer() {
            // Taking the lock waits for any callback already running to finish before peer becomes
            // 0.
            synchronized(lock) {
                peer = 0
            }
        }
    }

}
