/*
 * Preloads internal links in the background and keeps their responses in an in-memory LRU cache
 * keyed by link hash. addToQueue decides whether a link needs fetching and passes a PreloadRequest
 * to putInQueue, which bounds the pending queue and starts the worker threads on first use. Each
 * worker takes requests from the shared queue and calls doNext, which fetches the link and stores
 * the response through setContent. runningQueue holds requests in flight, so clearCache can mark
 * them inactive and keep their late responses out of the emptied cache.
 */
package nl.brileto.designtest.utilities

import android.content.Context
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.LinkedBlockingQueue
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.link.PreloadInterface
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.support.FormData

object Async {

    /**
     * Holds at most 500 entries; the least recently used one is evicted first.
     */
    private val cache = LruCache<Int, CacheObject>(500)

    private const val max = 20
    private const val thread_count = 2
    private var queue = LinkedBlockingQueue<PreloadRequest>()
    private var runningQueue = LinkedBlockingQueue<PreloadRequest>()
    private var queueList = listOf<Thread>()

    fun clearCache() {
        // Requests already fetching are only flagged, so a response that arrives after the clear
        // is not written back by doNext.
        runningQueue.forEach { request ->
            request.active = false
        }
        queue.clear()
        cache.evictAll()
    }

    fun addToQueue(link: Link, context: Context) {

        if (link.preloading && link.equalsType(Link.Types.InternLink) && !link.url.contains("/like/", true)) {
            val now = System.currentTimeMillis() / 1000
            val timePast = now - link.preloading_time
            val cacheObject: CacheObject? = getContent(link)


            // -1 means no preloading time: the link is fetched only when nothing is cached, and a
            // cached copy is never refreshed here.
            if (link.preloading_time == -1) {
                if (cacheObject == null) {
                    putInQueue(PreloadRequest(link, "???", -1))
                }
            } else {
                // A cached copy is refetched only when timePast is at least preloading_time plus
                // 5; for preloading_time 100 and now 300, timePast is 200 and 105 <= 200, so it is
                // queued again.
                if (cacheObject != null && now >= link.preloading_time && link.preloading_time + 5 <= timePast) {
                    putInQueue(PreloadRequest(link, "???", timePast))
                } else if (cacheObject == null) {
                    putInQueue(PreloadRequest(link, "???", timePast))
                }
            }


        } else if (link is PreloadInterface) {
            // Links that fail the queue rules but can preload themselves run their own async load.
            link.runAsync(context)
        }
    }

    private fun putInQueue(queueItem: PreloadRequest) {
        AlmaLog.d("Cache ADDED to queue ${queueItem.link.url}")
        queue.offer(queueItem)
        // Drop the oldest request when the queue is full.
        if (queue.size > max) {
            // take returns at once on a non-empty queue; with max 20, the 21st pending request
            // removes the head, which is the oldest one.
            queue.take()
        }

        // The two worker threads are created once and reused; the loop below starts any that are
        // not alive.
        if (queueList.isEmpty()) {
            val temp = mutableListOf<Thread>()
            for (i in 0 until thread_count) {
                temp.add(Thread(runnable))
            }
            queueList = temp
        }

        for (thread in queueList) {
            if (!thread.isAlive) {
                thread.start()
            }
        }
    }

    /**
     * Each worker takes one request, then sleeps in 10 ms steps until the done callback of that
     * request sets timeout to 0 or 3000 ms pass. A late done of an earlier request leaves the
     * wait for the current one as it is.
     */
    private val runnable = Runnable {
        var timeout = 0
        var current: PreloadRequest? = null
        while (true) {
            if (timeout > 0) {
                timeout -= 10
                Thread.sleep(10)
            } else {
                val next = queue.take()
                // Tracked while in flight so clearCache can deactivate it; the done callback
                // removes it again.
                runningQueue.offer(next)
                current = next
                // Wait up to 3 seconds for this request before taking the next one.
                timeout = 3000
                doNext(next) {
                    if (current === next) timeout = 0
                    runningQueue.remove(next)
                }
            }
        }
    }

    data class CacheObject(
            val jsonObject: String,
            val timeout: Long
    ) {
        /**
         * True once now has passed timeout by more than 5 plus cacheTimeout; for timeout 100,
         * cacheTimeout 30 and now 140, 105 < 110 gives true.
         */
        fun shouldReloadOnPage(cacheTimeout: Int): Boolean {
            val now = System.currentTimeMillis() / 1000
            return (now >= timeout && timeout + 5 < now - cacheTimeout)
        }
    }


    fun getContent(link: Link): CacheObject? {
        return cache.get(link.hash)
    }

    fun removeLink(link: Link) {
        cache.remove(link.hash)
    }

    fun setContent(link: Link, cacheObject: CacheObject) {
        cache.put(link.hash, cacheObject)
    }


    internal fun doNext(pr: PreloadRequest, done: (e: Exception?) -> Unit) {
        try {
            val data = FormData()
            data.put("no_logging", "true")
            data.put("verbose", "false")

            // Only request from the server while the user has a session token.
            if (SessionManager.getInstance().hasToken()) {
                val backgroundConnection = RestClient.getBackgroundConnection()
                backgroundConnection.getplain(pr.link, data, object : RestClient.ResponseStringCallback {
                    override fun success(response: String) {
                        // Only add to the cache while the user still has a session token.
                        if (SessionManager.getInstance().hasToken()) {
                            // The request's deltaTime becomes the entry's timeout value.
                            val cacheObject = CacheObject(response, pr.deltaTime)
                            // A request deactivated by clearCache still calls done but leaves the
                            // cache untouched.
                            if (pr.active) {
                                setContent(pr.link, cacheObject)
                            }
                        }
                        done.invoke(null)
                    }

                    override fun fail(error: Exception) {
                        AlmaLog.d("RX Fail ${pr.link} ->  ${Thread.currentThread()} == ${Looper.getMainLooper()}")
                        done.invoke(error)
                    }
                })
            } else {
                // Without a token, done still runs, so the waiting worker moves on at once.
                done.invoke(null)
            }
        } catch (e: Exception) {
            // Exceptions thrown while starting the request also reach the worker through done.
            done.invoke(e)
        }
    }

    /**
     * active starts true and is switched off by clearCache while the request is still running.
     */
    data class PreloadRequest(val link: Link, val target: String, val deltaTime: Long, var active: Boolean = true)

}
