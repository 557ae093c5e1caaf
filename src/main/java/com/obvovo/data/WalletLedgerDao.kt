/*
 * Room DAO for wallet_ledger: an insert that skips conflicting rows instead of failing, and a row
 * count.
 */
package com.obvovo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WalletLedgerDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(entry: WalletLedgerEntity): Long

    @Query("SELECT COUNT(*) FROM wallet_ledger")
    fun count(): Int
}
