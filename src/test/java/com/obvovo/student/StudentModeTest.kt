/*
 * Drives student mode end to end through MainActivity under Robolectric: it opens pages by route,
 * taps visible labels, then checks the ownership, entertainment-rule and audit stores behind the
 * UI. Each test starts from a cleared myTimeDataStore and a fresh sign-up. Every controller that
 * open builds goes into opened, so the @After step can tear it down. The helpers wait up to 10 s
 * for a label before acting, so content that is not yet composed is waited for instead of failing
 * at once.
 */
package com.obvovo.student

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import com.obvovo.MainActivity
import com.obvovo.data.myTimeDataStore
import com.obvovo.net.AuthStore
import com.obvovo.net.StandInTest
import com.obvovo.removal.MyTimeDeviceAdminReceiver
import com.obvovo.ui.setupStudent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class StudentModeTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * by lazy defers each store lookup until a test body first uses it; all three are built from
     * the same test context.
     */
    private val owner by lazy { StudentOwnershipStoreProvider.get(context) }
    private val rules by lazy { StudentEntertainmentStoreProvider.get(context) }
    private val audit by lazy { StudentProtectionAuditStoreProvider.get(context) }
    /**
     * Every controller built by open is added here so closeActivities can destroy it even when a
     * test fails midway.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun signedInWithStudentModeOff() {
        // The explicit Unit type discards the Preferences value that edit returns; clearing first
        // means no student setting from an earlier test survives.
        runBlocking<Unit> { context.myTimeDataStore.edit { it.clear() } }
        AuthStore.clear(context)
        signUp()
    }

    @After
    fun closeActivities() {
        // Controllers are stepped through pause, stop and destroy in lifecycle order.
        opened.forEach { it.pause().stop().destroy() }
    }

    @Test
    fun setupFromSettingsThenWrongPinsAreRefusedLockedOutAndAuditedNewestFirst() {
        open("settings")
        tap("学生模式")
        tap("开启学生模式")
        // Two digits break the 4-6 digit rule. The next pair has the right length but differs.
        // Only the third, matching pair is accepted.
        enterPins("12", "12")
        tap("确认开启")
        waitFor("PIN 需为 4-6 位数字")
        enterPins("1234", "4321")
        tap("确认开启")
        waitFor("两次输入的 PIN 不一致")
        enterPins("1234", "1234")
        tap("确认开启")
        waitFor("家长管理")
        // A successful setup records the device as PARENT_MANAGED.
        assertEquals(OwnershipType.PARENT_MANAGED, runBlocking { owner.snapshot() }.ownershipType)

        tap("结束孩子使用")
        // Five wrong PINs count the remaining tries down as 4, 3, 2, 1, 0.
        for (left in 4 downTo 0) {
            authorize("9999")
            waitFor("PIN 错误，剩余 $left 次")
        }
        // Once the tries are spent, even the right PIN gets a retry-later message. has needs both
        // fragments in one node because the seconds figure between them varies.
        authorize("1234")
        compose.waitUntil(10_000) { has("请", "秒后重试") }
        // The lockout leaves student mode switched on.
        assertTrue(runBlocking { owner.snapshot() }.enabled)

        tap("取消")
        tap("查看保护记录")
        waitFor("最近 60 条")
        // The store lists newest first, so STUDENT_ENABLED, written before any failure, comes last
        // and the failures sit at lower indexes.
        val types = runBlocking { audit.snapshot() }.map { it.type }
        assertEquals(StudentAuditType.STUDENT_ENABLED, types.last())
        assertTrue(types.indexOf(StudentAuditType.PARENT_AUTH_FAILED) < types.indexOf(StudentAuditType.STUDENT_ENABLED))
        // The same order must show on screen: the first failure row is drawn above the enabled
        // row, at a smaller y in root coordinates.
        val failed = compose.onAllNodes(hasText("家长授权失败")).onFirst().fetchSemanticsNode().positionInRoot.y
        val enabled = compose.onNodeWithText("开启学生模式").fetchSemanticsNode().positionInRoot.y
        assertTrue(failed < enabled)
    }

    @Test
    fun dailyLimitIsSavedAndReadBackTemporaryAllowanceRaisesTodayAndExitTurnsTheModeOff() {
        // Setup goes straight through setupStudent with PIN 1234, skipping the setup screens.
        runBlocking { setupStudent(owner, "1234", audit) }
        open("student")
        tap("设置娱乐规则")
        authorize("1234")
        tap("● 学习赚娱乐时间")
        // 30分钟 can match more than one node. The first one, scrolled into view, is saved as the
        // 1800 s daily limit, and 15分钟 becomes the 900 s reward cap.
        compose.onAllNodes(hasText("30分钟")).onFirst().performScrollTo().performClick()
        tap("15分钟")
        tap("保存规则")
        // With a 30 minute limit and nothing spent, today shows 30 minutes left.
        waitFor("今天剩余 30 分钟")
        val saved = runBlocking { rules.snapshot() }
        assertEquals(EntertainmentMode.DAILY_LIMIT, saved.mode)
        assertEquals(1800L, saved.dailyLimitSeconds)
        assertEquals(900L, saved.rewardCapSeconds)

        tap("管理娱乐规则")
        authorize("1234")
        waitFor("保存规则")
        // Reopening the editor after a new authorization must show the saved choices selected,
        // which proves they are read back.
        compose.onAllNodes(hasText("30分钟")).onFirst().assertIsSelected()
        compose.onNodeWithText("15分钟").assertIsSelected()
        tap("返回")

        tap("临时允许更多时间")
        authorize("1234")
        tap("+15 分钟")
        // The temporary allowance adds 15 minutes to today: 30 + 15 = 45.
        waitFor("今天剩余 45 分钟")

        tap("结束孩子使用")
        authorize("1234")
        waitFor("结束孩子使用？")
        // The label now appears both on the page and in the confirmation dialog; the last match is
        // the dialog's button.
        compose.onAllNodes(hasText("结束孩子使用")).onLast().performClick()
        waitFor("开启学生模式")
        assertFalse(runBlocking { owner.snapshot() }.enabled)
        // first() is the newest entry, so the exit must be the latest audited event.
        assertEquals(StudentAuditType.STUDENT_DISABLED, runBlocking { audit.snapshot() }.first().type)
    }

    @Test
    fun theStrictProtectionPageShowsADeviceAdminRemovedWhileAway() {
        val admin = ComponentName(context, MyTimeDeviceAdminReceiver::class.java)
        val policy = context.getSystemService(DevicePolicyManager::class.java)!!
        // The shadow reports the receiver as an active admin before the page is opened.
        shadowOf(policy).setActiveAdmin(admin)
        open("student_safety")
        waitFor("设备管理已开启（增加卸载摩擦，不能阻止卸载）")

        // The admin is removed while the page is paused, so the page can only show the lapsed text
        // if it reads the admin state again on resume.
        opened.last().pause()
        policy.removeActiveAdmin(admin)
        opened.last().resume()
        waitFor("设备管理已失效，卸载摩擦已降低")
        assertFalse(has("设备管理已开启（增加卸载摩擦，不能阻止卸载）"))
    }

    private fun open(route: String) {
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, route),
        ).setup().also { opened += it }
    }

    /**
     * Fills the first two editable fields in on-screen order with the PIN and its repeat; if fewer
     * than two fields exist, the index lookup fails.
     */
    private fun enterPins(pin: String, again: String) {
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(pin)
        fields[1].performTextReplacement(again)
    }

    /** Types the PIN into the parent gate and confirms it. */
    private fun authorize(pin: String) {
        // Waits for the gate title so the PIN field exists before text goes in; onNode then
        // requires exactly one editable field.
        waitFor("需要家长授权")
        compose.onNode(hasSetTextAction()).performTextReplacement(pin)
        compose.onNodeWithText("确认").performClick()
    }

    private fun tap(text: String) {
        waitFor(text)
        // When a label repeats, the first match is the one clicked.
        val node = compose.onAllNodes(hasText(text)).onFirst()
        // performScrollTo throws for a node outside a scrollable container, so that failure is
        // ignored and the click still runs.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) { has(text) }

    /**
     * Every part must be a substring of the same node, since the matchers are joined with and;
     * reduce throws if no part is given.
     */
    private fun has(vararg parts: String) =
        compose.onAllNodes(parts.map { hasText(it, substring = true) }.reduce { a, b -> a and b })
            .fetchSemanticsNodes().isNotEmpty()
}
