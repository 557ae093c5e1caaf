package com.obvovo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LoginScreen(state: UiState, actions: FocusActions) {
  // Held with remember, so typed text survives recomposition but not activity recreation.
  var account by remember { mutableStateOf("") }
  var password by remember { mutableStateOf("") }
  AuthPageShell(
    title = "登录",
    subtitle = if (state.backendConfigured) "登录后同步你的专注时间" else "后端暂未连接",
    allowBack = true,
    onBack = actions.onGoEntry,
  ) {
    MyTimeTextField(account, { account = it }, "邮箱或手机号", "name@example.com")
    Spacer(Modifier.height(18.dp))
    MyTimeTextField(password, { password = it }, "密码", "输入密码", true)
    AuthError(state.authError)
    Spacer(Modifier.height(16.dp))
    // Disabled without a configured backend or while an auth request is running, which blocks
    // repeat submits. Input is passed through unchecked.
    GoldenButton("登录", { actions.onLogin(account, password) }, enabled = state.backendConfigured && !state.authLoading)
  }
}

@Composable
fun ForgotPasswordScreen(state: UiState, actions: FocusActions) {
  var account by remember { mutableStateOf("") }
  AuthPageShell(
    title = "重置密码",
    subtitle = "重置链接将发送到你的邮箱",
    allowBack = true,
    onBack = actions.onGoEntry,
  ) {
    MyTimeTextField(account, { account = it }, "邮箱或手机号", "name@example.com")
    AuthError(state.authError)
    Spacer(Modifier.height(16.dp))
    // Same enable rule as login.
    GoldenButton("发送重置邮件", { actions.onRequestPasswordReset(account) }, enabled = state.backendConfigured && !state.authLoading)
  }
}

@Composable
fun UserProfileScreen(state: UiState) {
  AuthPageShell(
    title = "个人信息",
    subtitle = "管理账号与凭证，备份和跨平台同步即将接入",
    allowBack = false,
    onBack = {},
  ) {
    AuthNotice("账号信息")
    GoldenSectionDivider()
    Spacer(Modifier.height(12.dp))
    Text(text = "状态", color = MyTimeColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    Text(
      text = if (state.authReady) "已登录" else "尚未登录",
      color = MyTimeColors.textSecondary,
      fontSize = 14.sp,
    )
    Spacer(Modifier.height(28.dp))
    AuthNotice("账号安全")
    GoldenSectionDivider()
    Spacer(Modifier.height(12.dp))
    Text(text = "Token", color = MyTimeColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    Text(
      text = "认证令牌保存在当前设备，不会显示或导出。",
      color = MyTimeColors.textSecondary,
      fontSize = 14.sp,
      lineHeight = 21.sp,
    )
  }
}

@Composable
fun UserSettingsScreen(state: UiState, actions: FocusActions) {
  AuthPageShell(
    title = "用户设置",
    subtitle = "备份、设备与高级限制",
    allowBack = true,
    onBack = actions.onCloseSettings,
  ) {
    SettingsSectionHeader("数据")
    SettingsItem("备份", "导入/导出", onClick = actions.onOpenImportExport)
    AuthNotice("账号与数据")
    GoldenSectionDivider()
    Spacer(Modifier.height(12.dp))
    Text(
      text = "备份、跨平台同步和设备设置即将接入，可先退出或删除账号。",
      color = MyTimeColors.textSecondary,
      fontSize = 14.sp,
      lineHeight = 21.sp,
    )
    Spacer(Modifier.height(18.dp))
    // Logout and delete appear only once signed in, and both are disabled while an auth request is
    // in flight.
    if (state.authReady) {
      GoldenButton("退出登录", actions.onLogout, enabled = !state.authLoading)
      Spacer(Modifier.height(10.dp))
      GoldenDangerButton("删除账号", actions.onDeleteAccount, enabled = !state.authLoading)
    }
  }
}
