/*
 * Room database holding history rows and metadata, reached through a single process-wide instance
 * that hands out the DAO.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        TextHistoryEntity::class,
        TextHistoryMetadata::class
    ],
    version = 1,
    exportSchema = false
)
abstract class TextHistoryDatabase : RoomDatabase() {
    abstract fun historyDao(): TextHistoryDao

    companion object {
        @Volatile
        private var instance: TextHistoryDatabase? = null

        fun getInstance(context: Context): TextHistoryDatabase {
            // Double-checked locking: the volatile read skips the lock once built, and the second
            // check inside stops two threads from each building a database; the application
            // context keeps the instance from holding an Activity.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    TextHistoryDatabase::class.java,
                    "text_history_database"
                ).build().also { instance = it }
            }
        }
    }
}
