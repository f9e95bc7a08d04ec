package net.garrafen.qube.database

import android.content.Context
import android.database.Cursor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
// The static Companion field (a bare QubeDatabase.Companion would name the nested class).
import net.garrafen.qube.database.QubeDatabase.Companion as QubeDatabaseCompanion

class QubeShareHelper(private val context: Context) {
    private fun requireDao(): ShareDao {
        // Throws NullPointerException if getDatabase returns null.
        return QubeDatabaseCompanion.getDatabase(context)!!.getShareDao()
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
