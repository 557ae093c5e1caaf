/*
 * Shows the wallet balance and a per-day time bill for the last seven local days. WalletScreen
 * starts loadWallet on the IO dispatcher through produceState and shows only the header until it
 * returns. loadWallet groups ledger entries by local date, drops days before the window, orders
 * the days newest first and builds earned and spent totals per label for each day. entryLabel
 * turns an entry into the label its amount is added under.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.timeeconomy.TimeEconomyManager
import com.obvovo.timeeconomy.WalletEntry
import com.obvovo.timeeconomy.WalletEntryType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One day of the time bill: per label, earned and spent seconds, largest first. */
private class WalletDay(
    val date: LocalDate,
    val earned: List<Map.Entry<String, Long>>,
    val spent: List<Map.Entry<String, Long>>,
)

/**
 * Balance and days are loaded together, so the screen never shows one without the other.
 */
private class WalletData(val balanceSeconds: Long, val days: List<WalletDay>)

/** The 钱包 tab: the balance and the time bill of the last seven days, grouped by day and label. */
@Composable
fun WalletScreen() {
    val context = LocalContext.current
    /**
     * There are no keys, so the load runs once per composition, with applicationContext passed to
     * the background work.
     */
    val data by produceState<WalletData?>(null) {
        value = withContext(Dispatchers.IO) { loadWallet(context.applicationContext) }
    }
    MyTimePage {
        ScreenHeader("钱包", "时间账单")
        // While data is null, the page stops after the header.
        val d = data ?: return@MyTimePage
        GoldenCard {
            Text("可用时间", style = MyTimeText.caption)
            Text(formatDuration(d.balanceSeconds), style = MyTimeText.bigBalance)
        }
        if (d.days.isEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text("还没有时间账单", style = MyTimeText.caption)
        }
        d.days.forEach { day ->
            Spacer(Modifier.height(16.dp))
            SectionTitle(dayTitle(day.date))
            GoldenCard(color = MyTimeColors.cardOnPlain) {
                // Earned rows come before spent rows, and each group is already sorted. The sign
                // is added here because the totals are never negative.
                day.earned.forEach { BillRow(it.key, "+${formatDuration(it.value)}") }
                day.spent.forEach { BillRow(it.key, "-${formatDuration(it.value)}") }
            }
        }
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
private fun BillRow(label: String, amount: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MyTimeText.cardBody)
        Text(amount, style = MyTimeText.cardBody)
    }
}

/**
 * LocalDate.now() uses the system default zone, as loadWallet does, so "今天" matches the newest
 * group.
 */
private fun dayTitle(date: LocalDate): String {
    val today = LocalDate.now()
    return when (date) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        else -> "${date.monthValue}月${date.dayOfMonth}日 ${weekdayCn(date)}"
    }
}

private fun loadWallet(context: Context): WalletData {
    val economy = TimeEconomyManager(store = ProductionWalletStoreProvider.get(context))
    val zone = ZoneId.systemDefault()
    // Today minus six gives seven days including today; for example, on the 10th, entries from the
    // 4th to the 10th stay. The filter only sets a lower bound.
    val since = LocalDate.now(zone).minusDays(6)
    val days = economy.ledgerEntries()
        .groupBy { Instant.ofEpochMilli(it.timestamp).atZone(zone).toLocalDate() }
        .filterKeys { it >= since }
        .toSortedMap(reverseOrder())
        .map { (date, entries) ->
            WalletDay(date, totalsByLabel(entries, WalletEntryType.EARN, context), totalsByLabel(entries, WalletEntryType.SPEND, context))
        }
    return WalletData(economy.currentWallet().availableSeconds, days)
}

/**
 * Filters to one type, then sums per WalletEntryGrouping key with negative amounts counted as
 * zero. For example, 300 and -50 under one label total 300. The entries are then ordered with
 * EntryValueDescending.
 */
private fun totalsByLabel(entries: List<WalletEntry>, type: WalletEntryType, context: Context): List<Map.Entry<String, Long>> =
    WalletEntryGrouping(entries.filter { it.type == type }, context)
        .fold(0L) { total, entry -> total + entry.amountSeconds.coerceAtLeast(0L) }
        .entries
        .sortedWith(EntryValueDescending())

/**
 * The bill label of an entry: the app's label for a spend with a package (the package name when it
 * is not installed), else the kind of activity that earned it.
 */
internal fun entryLabel(context: Context, entry: WalletEntry): String {
    // An entry of any type with a non-blank package takes this path. When the lookup throws, for
    // example for a package that is not installed, the label is the package name.
    val packageName = entry.metadata?.packageName
    if (!packageName.isNullOrBlank()) {
        return runCatching {
            context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(packageName, 0)).toString()
        }.getOrDefault(packageName)
    }
    // For earnings, metadata's earnType takes precedence over source, and any unmatched value is
    // labelled "赚取时间".
    return when (entry.type) {
        WalletEntryType.SPEND -> "娱乐使用"
        WalletEntryType.ADJUSTMENT -> "时间调整"
        WalletEntryType.EARN -> when (entry.metadata?.earnType ?: entry.source) {
            "FOCUS" -> "专注"
            "READING" -> "阅读"
            "LESSON", "STUDY" -> "学习"
            "EXERCISE" -> "运动"
            "LISTENING", "LocalStudy" -> "听力"
            else -> "赚取时间"
        }
    }
}
