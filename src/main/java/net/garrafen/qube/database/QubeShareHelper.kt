package net.garrafen.qube.database

import android.content.Context
import android.database.Cursor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class QubeShareHelper(private val context: Context) {
    private fun requireDao(): ShareDao {
        // Throws NullPointerException if getInstance returns null.
        return QubeDatabase.getInstance(context)!!.getShareDao()
    }

    fun queryAll(): Cursor {
        return requireDao().getAll()
    }

    fun insert(share: QubeShare) {
        // Returns before the write finishes, so an immediate queryAll may miss this row.
        CoroutineScope(Dispatchers.IO).launch {
            requireDao().insert(share)
        }
    }
}
