package com.obvovo.ui

import com.obvovo.SimpleRecoveredActivity

// Stands in until the forgot-password flow (ForgotPasswordScreen) joins the build.
class ForgotPasswordActivity : SimpleRecoveredActivity("找回密码")
