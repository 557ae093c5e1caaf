/*
 * Builds two Compose views for reminders: a combined create/edit screen and a summary card that
 * lists upcoming reminders. The editor holds a ReminderDraft in state and turns it into epoch
 * millis through ReminderPolicy. On save it validates the draft, cancels any earlier alarm, writes
 * through ReminderStore and schedules through ReminderScheduler, emitting ReminderTrace events
 * along the way. Notification permission is tracked so the user learns when a saved reminder will
 * not pop a system notification. The summary card re-reads the store only when its refreshKey
 * changes.
 */
package com.obvovo.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.obvovo.reminder.Reminder
import com.obvovo.reminder.ReminderDraft
import com.obvovo.reminder.ReminderPolicy
import com.obvovo.reminder.ReminderScheduler
import com.obvovo.reminder.ReminderStatus
import com.obvovo.reminder.ReminderStore
import com.obvovo.reminder.ReminderTrace
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The zone is read on each call, so every day label and day offset follows the device's current
 * default zone.
 */
private fun getRemindZone(): ZoneId = ZoneId.systemDefault()

/**
 * 提醒编辑页（新建 / 编辑 二合一）。
 * [reminderId] == null = 新建，非 null = 编辑已有提醒。
 */
@Composable
fun ReminderScreen(reminderId: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    // Captured once for the screen's lifetime because remember has no keys, so dayOffset 0 always
    // means the day the editor opened, even if it stays open past midnight.
    val now = remember { System.currentTimeMillis() }
    // 按 id 从库取；新建时为 null
    val existing = remember(reminderId) { reminderId?.let { ReminderStore.find(context, it) } }
    // Keyed on reminderId so that opening a different reminder reseeds the draft; draftFrom gets
    // null when creating.
    var draft by remember(reminderId) { mutableStateOf(ReminderPolicy.draftFrom(existing, now)) }
    // Holds the validation message shown under the cards; text edits and time changes clear it,
    // but sound, vibrate and activity toggles do not.
    var error by remember { mutableStateOf<String?>(null) }
    // Turns true after the first successful save and never back, which also re-keys the reminder
    // list below and relabels the button.
    var saved by remember { mutableStateOf(false) }
    // Remembers the id a new reminder got on its first save, so the next save reuses it instead of
    // generating another one.
    var savedId by remember { mutableStateOf<String?>(null) }
    // Selected time as epoch millis, recomputed when the day or clock changes.
    val atMillis = remember(draft.dayOffset, draft.hour, draft.minute) {
        ReminderPolicy.draftToMillis(draft)
    }
    // Passed to newId when a fresh id is generated; it is reloaded at most once, when saved first
    // flips to true.
    val reminders = remember(saved, reminderId) { ReminderStore.all(context) }

    // Editor diagnostics: what the DB says vs what is displayed when the editor opens.
    LaunchedEffect(reminderId) {
        // The effect runs once per reminderId, so atMillis and draft here are the values from when
        // the editor opened, not later picks.
        val source = if (existing == null) "new" else "DB"
        existing?.let { ReminderTrace.emit("DB_RELOADED_TIME", it.id, it.atMillis) }
        ReminderTrace.emit(
            "EDITOR_DISPLAY_TIME", existing?.id ?: "new", atMillis,
            "source=$source displayed=${draft.clockLabel()}",
        )
    }

    // Records the time the user just picked.
    fun traceSelection() {
        // Millis are recomputed from draft rather than read from atMillis, because atMillis is
        // only refreshed on the next recomposition and would still hold the previous pick.
        ReminderTrace.emit(
            "USER_SELECTED_TIME", existing?.id ?: "new", ReminderPolicy.draftToMillis(draft),
            "ui=${draft.clockLabel()} dayOffset=${draft.dayOffset}",
        )
    }

    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
    // versions count as granted.
    fun notificationsGranted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
        else ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // 通知权限授权被拒也要让用户知道。
    var notifGranted by remember { mutableStateOf(notificationsGranted(context)) }
    // After one refusal the hint switches to pointing the user at system settings.
    var notifDeniedOnce by remember { mutableStateOf(false) }
    // The result is re-checked against the system as well, and only a final false marks the
    // permission as denied.
    val requestNotif = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notifGranted = granted || notificationsGranted(context)
        if (!notifGranted) notifDeniedOnce = true
    }

    MyTimePage(background = MyTimeColors.pageBackground) {
        GoldenTextAction(text = "\u2039 返回", onClick = onBack)
        Spacer(Modifier.height(4.dp))
        // The eyebrow shows whether the screen is adding a new reminder or changing an existing
        // one, based on whether one was found in the store.
        ScreenHeader(eyebrow = if (existing == null) "添加提醒" else "修改提醒", title = "一件小事，到点提醒你。")
        Spacer(Modifier.height(18.dp))

        // ---- 1) 提醒内容 ----
        GoldenCard {
            Text("提醒内容", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(8.dp))
            // Any edit clears a pending validation error so the stale message disappears while
            // typing.
            OutlinedTextField(
                value = draft.text,
                onValueChange = {
                    draft = draft.copy(text = it)
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }

        Spacer(Modifier.height(16.dp))
        // ---- 2) 什么时候 ----
        GoldenCard {
            // The shown date is the opening day in the default zone plus dayOffset; opened on 31
            // March with dayOffset 2, it reads 2 April.
            val date = Instant.ofEpochMilli(now).atZone(getRemindZone()).toLocalDate()
                .plusDays(draft.dayOffset.toLong())
            // All day and clock changes go through this, which clears the error and logs the pick.
            val select = { next: ReminderDraft ->
                draft = next
                error = null
                traceSelection()
            }
            Text("什么时候", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(8.dp))
            Text(
                "${date.monthValue}月${date.dayOfMonth}日 ${weekdayCn(date)} ${ReminderPolicy.formatTime(atMillis)}",
                style = MyTimeText.cardValue,
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChoiceChip("早一天", selected = false) {
                    // dayOffset never goes below 0, so no day before the opening day can be
                    // chosen; there is no upper bound.
                    if (draft.dayOffset > 0) select(draft.copy(dayOffset = draft.dayOffset - 1))
                }
                ChoiceChip("晚一天", selected = false) {
                    select(draft.copy(dayOffset = draft.dayOffset + 1))
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Adding 23 modulo 24 steps back with wrap-around: hour 0 becomes 23. The minute
                // buttons wrap the same way without carrying into the hour, so 10:59 plus one
                // minute gives 10:00.
                ChoiceChip("时 −", selected = false) { select(draft.copy(hour = (draft.hour + 23) % 24)) }
                ChoiceChip("时 ＋", selected = false) { select(draft.copy(hour = (draft.hour + 1) % 24)) }
                ChoiceChip("分 −", selected = false) { select(draft.copy(minute = (draft.minute + 59) % 60)) }
                ChoiceChip("分 ＋", selected = false) { select(draft.copy(minute = (draft.minute + 1) % 60)) }
            }
        }

        Spacer(Modifier.height(16.dp))
        // ---- 3) 提醒方式 / 关联活动 / 通知权限 ----
        GoldenCard {
            Text("提醒方式", style = MyTimeText.cardTitle)
            // Sound and vibrate only change the draft; they neither trace nor reset the error.
            SwitchRow("声音", draft.sound) { draft = draft.copy(sound = it) }
            SwitchRow("震动", draft.vibrate) { draft = draft.copy(vibrate = it) }
            Spacer(Modifier.height(10.dp))
            Text("关联活动", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChoiceChip("不关联", selected = draft.linkedActivity == null) {
                    draft = draft.copy(linkedActivity = null)
                }
                // Three fixed activity ids are offered, labelled through earnTaskLabel, and a chip
                // is selected only when its id equals draft.linkedActivity.
                listOf("focus-25", "exercise-30", "study-45").forEach { id ->
                    ChoiceChip(earnTaskLabel(id), selected = draft.linkedActivity == id) {
                        draft = draft.copy(linkedActivity = id)
                    }
                }
            }
            // The hint appears only while permission is missing; the request button is offered
            // only on Android 13 or later, where the runtime request exists.
            if (!notifGranted) {
                Spacer(Modifier.height(10.dp))
                Text(
                    if (notifDeniedOnce) "通知权限被拒绝了，可以在系统设置里打开。" else "开启通知权限，到点才能弹出提醒。",
                    style = MyTimeText.caption,
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Spacer(Modifier.height(6.dp))
                    GoldenTextAction(
                        text = "开启通知",
                        onClick = { requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS) },
                    )
                }
            }
        }

        // The message comes from ReminderPolicy.validate and stays until cleared by an edit or a
        // successful save.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error!!, color = MyTimeColors.negative, style = MyTimeText.caption.copy(fontSize = 14.sp))
        }

        // Saving validates against the current clock, not the opening time, so a time that was
        // ahead when the screen opened can fail later. The id comes from the existing reminder,
        // then savedId, then a new one. Any old alarm is cancelled before the upsert and the new
        // schedule. The screen closes only when notifications are granted; otherwise it stays to
        // show the warning below.
        Spacer(Modifier.height(18.dp))
        // ---- 底部按钮：保存 ----
        GoldenPillButton(
            text = if (saved) "已保存" else "保存提醒",
            onClick = {
                val invalid = ReminderPolicy.validate(draft.text, atMillis, System.currentTimeMillis())
                if (invalid != null) {
                    // The save stops here, leaving nothing stored or scheduled.
                    error = invalid
                    return@GoldenPillButton
                }
                val id = existing?.id ?: savedId ?: ReminderPolicy.newId(System.currentTimeMillis(), reminders)
                val reminder = Reminder(
                    id = id,
                    text = ReminderPolicy.normalizeText(draft.text),
                    atMillis = atMillis,
                    sound = draft.sound,
                    vibrate = draft.vibrate,
                    linkedActivity = draft.linkedActivity,
                    status = ReminderStatus.SCHEDULED,
                    createdAt = existing?.createdAt ?: System.currentTimeMillis(),
                )
                // 编辑已有提醒：先取消它之前的闹钟。
                existing?.let { ReminderScheduler.cancel(context, it) }
                ReminderStore.upsert(context, reminder)
                ReminderTrace.emit("DB_SAVED_TIME", id, atMillis, "ui=${draft.clockLabel()}")
                ReminderScheduler.schedule(context, reminder)
                error = null
                saved = true
                // A second save while the screen stays open replaces this reminder.
                savedId = id
                if (notifGranted) onBack()
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown only after a save without notification permission, since the save then keeps the
        // screen open.
        if (saved && !notifGranted) {
            Spacer(Modifier.height(12.dp))
            Text("提醒已保存，但通知权限未开启 —— 到点不会弹系统通知。", style = MyTimeText.caption)
            Spacer(Modifier.height(6.dp))
            Text(
                text = "去设置",
                color = MyTimeColors.primary,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable {
                    // Opens this app's own notification settings page, identified by its package
                    // name.
                    context.startActivity(
                        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                            android.provider.Settings.EXTRA_APP_PACKAGE,
                            context.packageName,
                        ),
                    )
                },
            )
        }
        // Delete appears only when editing; it disposes the alarm first, then removes the record,
        // then leaves the screen.
        if (existing != null) {
            Spacer(Modifier.height(10.dp))
            OutlinedQuietButton(
                text = "删除这条提醒",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    ReminderScheduler.dispose(context, existing)
                    ReminderStore.remove(context, existing.id)
                    onBack()
                },
            )
        }
        Spacer(Modifier.height(60.dp))
    }
}

/** 今日概览里的「提醒」卡（最近几条 + 添加入口）。 */
@Composable
fun ReminderTodaySection(refreshKey: Int, onAdd: () -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    // Both the clock and the list are keyed on refreshKey, so the overdue colouring and contents
    // only change when the caller bumps that key.
    val now = remember(refreshKey) { System.currentTimeMillis() }
    val upcoming = remember(refreshKey) { ReminderPolicy.upcoming(ReminderStore.all(context), now) }

    GoldenCard(color = MyTimeColors.cardOnPlain) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("提醒", style = MyTimeText.cardTitle, modifier = Modifier.weight(1f))
            Text(
                "＋ 添加提醒",
                color = MyTimeColors.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable { onAdd() },
            )
        }
        if (upcoming.isEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("还没有提醒。想让自己记得做点别的，就加一条。", style = MyTimeText.caption)
        } else {
            // Up to three entries are shown, in the order ReminderPolicy.upcoming returned them;
            // tapping a row opens it by id.
            upcoming.take(3).forEach { r ->
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onOpen(r.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A time already reached at the last refresh (atMillis <= now) is drawn in the
                    // warning colour.
                    Text(
                        ReminderPolicy.formatTime(r.atMillis),
                        color = if (r.atMillis <= now) MyTimeColors.warning else MyTimeColors.textPrimary,
                        style = MyTimeText.cardValue,
                        modifier = Modifier.width(52.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The text takes the space left after the fixed 52dp time column and is cut to
                    // one line with an ellipsis.
                    Text(
                        r.text,
                        style = MyTimeText.cardBody,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Only a marker is shown for a linked activity, not which one.
                    if (r.linkedActivity != null) {
                        Text("活动", color = MyTimeColors.primary, style = MyTimeText.caption)
                    }
                }
            }
            // Counts the entries not shown; with 5 upcoming it shows 3 rows and "还有 2 条".
            if (upcoming.size > 3) {
                Spacer(Modifier.height(8.dp))
                Text("还有 ${upcoming.size - 3} 条 · 点这里管理", style = MyTimeText.caption)
            }
        }
    }
}

/**
 * The label fills the remaining width, which pushes the switch to the right edge.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MyTimeText.cardBody, modifier = Modifier.weight(1f))
        ThemedSwitch(checked, onChange)
    }
}

/**
 * A corner radius of 999dp makes the chip a pill at any size. Because clickable comes before
 * padding, the padded area is tappable too.
 */
@Composable
private fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) MyTimeColors.primary else MyTimeColors.textSecondary,
        style = MyTimeText.caption.copy(
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        ),
        modifier = Modifier
            .border(1.dp, if (selected) MyTimeColors.primary else MyTimeColors.cardBorder, RoundedCornerShape(999.dp))
            .background(
                if (selected) MyTimeColors.primary.copy(alpha = 0.08f) else MyTimeColors.card,
                RoundedCornerShape(999.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * Maps the three fixed activity ids to short labels; any other id is shown as it stands.
 */
private fun earnTaskLabel(id: String): String = when (id) {
    "focus-25" -> "专注"
    "exercise-30" -> "运动"
    "study-45" -> "学习"
    else -> id
}
