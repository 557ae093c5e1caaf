/*
 * Defines the Room database of protection events and wallet ledger rows and hands out one shared
 * instance, built on the first get call from the application context.
 */
package com.obvovo.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ProtectionEventEntity::class, WalletLedgerEntity::class],
    version = 1,
    exportSchema = false
)
abstract class MyTimeDatabase : RoomDatabase() {
    abstract fun protectionEvents(): ProtectionEventDao
    abstract fun walletLedger(): WalletLedgerDao

    companion object {
        /**
         * Volatile makes an instance published inside the lock visible to threads that read it
         * without taking the lock.
         */
        @Volatile private var instance: MyTimeDatabase? = null

        fun get(context: Context): MyTimeDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    MyTimeDatabase::class.java,
                    "mytime_history.db"
                ).build().also { instance = it }
            }
    }
}
