/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2 / fetch2core), which is not served here: a small working
 * replacement that downloads over HTTP with HttpURLConnection into the request's file and reports
 * to the listeners on the main thread. Written from what this app calls; not the library's source.
 */
package com.tonyodev.fetch2

import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.Func
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The queue behind [Fetch]. Its state is only touched on the main thread; each running download
 * reads the response on a worker thread into "<file>.part", which is renamed to the file when
 * complete, and posts its progress and end back to the main thread.
 */
internal class FetchEngine {

    private class Record(val id: Int, val url: String, val file: String, val priority: Priority, val order: Long) {
        var status = Status.ADDED
        var downloaded = 0L
        var total = -1L
        var error = Error.NONE

        /** Set on the main thread to make the worker stop; read by the worker. */
        @Volatile
        var stopped = false

        val partFile: File
            get() = File("$file.part")

        fun snapshot() = Download(id, url, file, status, downloaded, total, error)
    }

    private sealed class Outcome {
        class Completed(val bytes: Long) : Outcome()
        class Failed(val error: Error, val throwable: Throwable) : Outcome()
        object Stopped : Outcome()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "fetch-download").apply { isDaemon = true }
    }
    /**
     * Downloads live only in this in-memory map, so they are gone when the process ends, unlike
     * Fetch2, which keeps them in a database and lists them again after a restart.
     */
    private val records = LinkedHashMap<Int, Record>()
    private val listeners = LinkedHashSet<FetchListener>()
    private var concurrentLimit = 1
    private var running = 0
    private var nextOrder = 0L

    fun setConcurrentLimit(limit: Int) = onMain {
        concurrentLimit = limit
        startWaiting()
    }

    fun addListener(listener: FetchListener) = onMain { listeners.add(listener) }

    fun removeListener(listener: FetchListener) = onMain { listeners.remove(listener) }

    fun enqueue(request: Request) = onMain {
        val existing = records[request.id]
        if (existing != null && existing.status in ACTIVE) return@onMain
        val record = Record(request.id, request.url, request.file, request.priority, nextOrder++)
        records[record.id] = record
        notifyAll { it.onAdded(record.snapshot()) }
        record.status = Status.QUEUED
        // waitingOnNetwork is always false here because this stub makes no network check, unlike
        // Fetch2, which can hold a queued download until a network is available.
        notifyAll { it.onQueued(record.snapshot(), false) }
        startWaiting()
    }

    fun cancel(id: Int) = onMain {
        val record = records[id] ?: return@onMain
        if (record.status !in ACTIVE) return@onMain
        record.stopped = true
        record.status = Status.CANCELLED
        notifyAll { it.onCancelled(record.snapshot()) }
    }

    fun remove(id: Int, deleteFile: Boolean) = onMain {
        val record = records.remove(id) ?: return@onMain
        record.stopped = true
        if (deleteFile) {
            File(record.file).delete()
            record.partFile.delete()
            record.status = Status.DELETED
            notifyAll { it.onDeleted(record.snapshot()) }
        } else {
            record.status = Status.REMOVED
            notifyAll { it.onRemoved(record.snapshot()) }
        }
    }

    fun getDownloads(func: Func<List<Download>>) = onMain {
        func.call(records.values.map { it.snapshot() })
    }

    private fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    private fun notifyAll(call: (FetchListener) -> Unit) {
        for (listener in ArrayList(listeners)) call(listener)
    }

    /** Starts queued downloads, highest priority first, while fewer than the limit run. */
    private fun startWaiting() {
        while (running < concurrentLimit) {
            val record = records.values
                .filter { it.status == Status.QUEUED }
                .maxWithOrNull(compareBy<Record> { it.priority.ordinal }.thenByDescending { it.order })
                ?: return
            record.status = Status.DOWNLOADING
            running++
            notifyAll { it.onStarted(record.snapshot(), emptyList(), 1) }
            executor.execute { download(record) }
        }
    }

    /** Runs on a worker thread. */
    private fun download(record: Record) {
        val outcome: Outcome = try {
            fetchToPart(record)
        } catch (e: SocketTimeoutException) {
            Outcome.Failed(Error.CONNECTION_TIMED_OUT, e)
        } catch (e: UnknownHostException) {
            Outcome.Failed(Error.UNKNOWN_HOST, e)
        } catch (e: IOException) {
            Outcome.Failed(Error.UNKNOWN_IO_ERROR, e)
        } catch (e: Exception) {
            Outcome.Failed(Error.UNKNOWN, e)
        }
        mainHandler.post { finish(record, outcome) }
    }

    private fun fetchToPart(record: Record): Outcome {
        // No Range header is sent, and a stopped run deletes its part file, so every run starts
        // again from byte zero, whereas Fetch2 can continue a paused download from the bytes
        // already saved.
        val connection = URL(record.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.instanceFollowRedirects = true
            val code = connection.responseCode
            if (code !in 200..299) {
                val error = if (code == HttpURLConnection.HTTP_NOT_FOUND) Error.HTTP_NOT_FOUND else Error.REQUEST_NOT_SUCCESSFUL
                return Outcome.Failed(error, IOException("HTTP $code for ${record.url}"))
            }
            val total = connection.contentLengthLong
            val part = record.partFile
            part.parentFile?.mkdirs()
            var bytes = 0L
            val start = System.nanoTime()
            var lastReport = start
            connection.inputStream.use { input ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (!record.stopped) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        bytes += n
                        val now = System.nanoTime()
                        if (now - lastReport >= PROGRESS_INTERVAL_NS) {
                            lastReport = now
                            val done = bytes
                            val elapsedMs = (now - start) / 1_000_000
                            mainHandler.post { progress(record, done, total, elapsedMs) }
                        }
                    }
                }
            }
            return if (record.stopped) Outcome.Stopped else Outcome.Completed(bytes)
        } finally {
            connection.disconnect()
        }
    }

    private fun progress(record: Record, done: Long, total: Long, elapsedMs: Long) {
        if (record.stopped || record.status != Status.DOWNLOADING) return
        record.downloaded = done
        record.total = total
        val bytesPerSecond = if (elapsedMs > 0) done * 1000 / elapsedMs else 0L
        val etaMs = if (total > 0 && bytesPerSecond > 0) (total - done) * 1000 / bytesPerSecond else -1L
        notifyAll { it.onProgress(record.snapshot(), etaMs, bytesPerSecond) }
    }

    private fun finish(record: Record, outcome: Outcome) {
        running--
        if (record.stopped || outcome is Outcome.Stopped) {
            record.partFile.delete()
        } else if (outcome is Outcome.Completed) {
            val target = File(record.file)
            target.delete()
            if (record.partFile.renameTo(target)) {
                record.downloaded = outcome.bytes
                record.total = outcome.bytes
                record.status = Status.COMPLETED
                notifyAll { it.onCompleted(record.snapshot()) }
            } else {
                fail(record, Error.UNKNOWN_IO_ERROR, IOException("Cannot move download to ${record.file}"))
            }
        } else if (outcome is Outcome.Failed) {
            fail(record, outcome.error, outcome.throwable)
        }
        startWaiting()
    }

    private fun fail(record: Record, error: Error, throwable: Throwable) {
        record.partFile.delete()
        record.status = Status.FAILED
        record.error = error
        notifyAll { it.onError(record.snapshot(), error, throwable) }
    }

    private companion object {
        val ACTIVE = setOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING)
        const val TIMEOUT_MS = 20_000
        const val BUFFER_SIZE = 8192
        const val PROGRESS_INTERVAL_NS = 500_000_000L
    }
}
