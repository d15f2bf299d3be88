/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks API; Play services is
 * missing on these machines). Written from what this app calls; not the library's source.
 */
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * The result of an asynchronous operation. Listeners run on the main thread once the task has
 * completed, also when added after completion. Listeners added with an Activity are dropped if that
 * activity is finishing or destroyed by then.
 */
class Task<TResult> internal constructor() {

    private class Entry<T>(val activity: Activity?, val success: OnSuccessListener<in T>?, val failure: OnFailureListener?)

    private val mainHandler = Handler(Looper.getMainLooper())
    private val entries = ArrayList<Entry<TResult>>()
    private var complete = false
    private var result: TResult? = null
    private var exception: Exception? = null

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> =
        add(Entry(null, listener, null))

    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TResult>): Task<TResult> =
        add(Entry(activity, listener, null))

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> =
        add(Entry(null, null, listener))

    fun addOnFailureListener(activity: Activity, listener: OnFailureListener): Task<TResult> =
        add(Entry(activity, null, listener))

    internal fun setResult(value: TResult?) {
        synchronized(this) {
            result = value
            complete = true
        }
        deliverAll()
    }

    internal fun setException(e: Exception) {
        synchronized(this) {
            exception = e
            complete = true
        }
        deliverAll()
    }

    private fun add(entry: Entry<TResult>): Task<TResult> {
        val done: Boolean
        synchronized(this) {
            entries.add(entry)
            done = complete
        }
        if (done) deliverAll()
        return this
    }

    private fun deliverAll() {
        val pending: List<Entry<TResult>>
        synchronized(this) {
            pending = ArrayList(entries)
            entries.clear()
        }
        for (entry in pending) {
            mainHandler.post { deliver(entry) }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(entry: Entry<TResult>) {
        val activity = entry.activity
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
        val e = exception
        if (e == null) {
            entry.success?.onSuccess(result as TResult)
        } else {
            entry.failure?.onFailure(e)
        }
    }

    internal companion object {
        fun <T> forResult(value: T?): Task<T> = Task<T>().also { it.setResult(value) }

        fun <T> forException(e: Exception): Task<T> = Task<T>().also { it.setException(e) }
    }
}
