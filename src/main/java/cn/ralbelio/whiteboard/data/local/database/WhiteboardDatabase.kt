/*
 * Defines the app's Room database over four entity tables and exposes one DAO per table. Callers
 * obtain a single shared instance per process through getDatabase, which builds it lazily under a
 * lock. When the database file is first created, a callback launches a coroutine in the caller's
 * scope to seed the preferences table.
 */
package cn.ralbelio.whiteboard.data.local.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import cn.ralbelio.whiteboard.data.db.entity.DocumentIndexEntity
import cn.ralbelio.whiteboard.data.db.entity.RecentDocumentEntity
import cn.ralbelio.whiteboard.data.db.entity.TagEntity
import cn.ralbelio.whiteboard.data.db.entity.UserPreferencesEntity
import cn.ralbelio.whiteboard.data.local.converter.Converters
import cn.ralbelio.whiteboard.data.local.dao.DocumentIndexDao
import cn.ralbelio.whiteboard.data.local.dao.RecentDocumentDao
import cn.ralbelio.whiteboard.data.local.dao.TagDao
import cn.ralbelio.whiteboard.data.local.dao.UserPreferencesDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Database(
    entities = [
        DocumentIndexEntity::class,
        TagEntity::class,
        UserPreferencesEntity::class,
        RecentDocumentEntity::class
    ],
    version = 4,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class WhiteboardDatabase : RoomDatabase() {

    abstract fun documentIndexDao(): DocumentIndexDao

    abstract fun tagDao(): TagDao

    abstract fun userPreferencesDao(): UserPreferencesDao

    abstract fun recentDocumentDao(): RecentDocumentDao

    companion object {
        /**
         * Volatile makes the assignment below visible to threads taking the unlocked fast path.
         */
        @Volatile
        private var INSTANCE: WhiteboardDatabase? = null

        fun getDatabase(
            context: Context,
            scope: CoroutineScope
        ): WhiteboardDatabase {
            return INSTANCE ?: synchronized(this) {
                // Second check inside the lock: a thread that waited while another built the
                // database returns that instance instead of building a duplicate.
                INSTANCE?.let { return it }
                // The application context keeps the process-wide singleton from holding an
                // Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    WhiteboardDatabase::class.java,
                    "whiteboard_database"
                )
                .addCallback(WhiteboardDatabaseCallback(scope))
                // No migrations are written, so an older schema is rebuilt instead of failing to open.
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }

        private class WhiteboardDatabaseCallback(
            private val scope: CoroutineScope
        ) : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // Room opens the file lazily on first access, after INSTANCE is assigned, so it is
                // normally set here; if null, seeding is skipped.
                INSTANCE?.let { database ->
                    scope.launch(Dispatchers.IO) {
                        // Runs asynchronously on the IO dispatcher, so it may finish after
                        // onCreate returns.
                        database.userPreferencesDao().initializeIfEmpty()
                    }
                }
            }
        }
    }
}
