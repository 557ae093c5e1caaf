/*
 * Shared Compose building blocks that give every screen the same page frame, headings, cards, pill
 * buttons, rows, tabs, dialog, icons, avatars, badge, system bars and switch. They hold no state
 * of their own. Callers pass values in and get events back through callbacks. Colours, text
 * styles, spacing and shapes all come from MyTimeColors, MyTimeText, MyTimeSpacing and the shared
 * pill and card shapes, so changing those restyles every component here. AppIcon and ProfileAvatar
 * remember their converted bitmaps across recompositions. MyTimeSystemBars writes to the hosting
 * Activity's window after composition.
 */
package com.obvovo.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.obvovo.medal.MyTimeMark
import com.obvovo.profile.AvatarCatalog
import com.obvovo.profile.AvatarKind

/**
 * Full-screen page: background, system bar insets and the page side inset. A scrollable page
 * gives its children unbounded height, so a child that takes weight(1f) needs scrollable = false.
 */
@Composable
fun MyTimePage(
    background: Color = MyTimeColors.pageBackground,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Background comes before systemBarsPadding, so the colour also fills behind the system bars.
    // The inner padding comes after verticalScroll, so the side and top insets scroll with the
    // content instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .systemBarsPadding()
            .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(horizontal = MyTimeSpacing.pageHorizontal, vertical = 12.dp),
        content = content,
    )
}

/** Page heading: an optional primary eyebrow, the title and an optional subtitle. */
@Composable
fun ScreenHeader(title: String, subtitle: String? = null, eyebrow: String? = null) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // The spacer sits inside the null check, so a header without an eyebrow gets no empty gap
        // above the title.
        if (eyebrow != null) {
            Text(eyebrow, style = MyTimeText.overline)
            Spacer(Modifier.height(6.dp))
        }
        Text(title, style = MyTimeText.pageTitle)
        // The subtitle's spacer is likewise tied to the subtitle, so a title-only header ends
        // right under the title.
        if (subtitle != null) {
            Spacer(Modifier.height(6.dp))
            Text(subtitle, style = MyTimeText.pageSubtitle)
        }
    }
}

/**
 * A heading inside a page, in the sectionTitle style with 4dp above and below.
 */
@Composable
fun SectionTitle(text: String) {
    Text(text, style = MyTimeText.sectionTitle, modifier = Modifier.padding(vertical = 4.dp))
}

/**
 * Card of cardCorner with a cardBorder hairline; the border matters where the fill matches the
 * page (cardOnPlain on a plain page). The caller's modifier sits inside the clip, so a clickable
 * card ripples within its corners.
 */
@Composable
fun GoldenCard(
    modifier: Modifier = Modifier,
    color: Color = MyTimeColors.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The order matters here. The clip comes first, so the caller's modifier (for example
    // clickable) is cut to the card shape. The border is drawn with the same shape, so the
    // hairline follows the clipped corners. The padding comes last, so the content is inset inside
    // the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(goldenCardShape)
            .then(modifier)
            .background(color)
            .border(1.dp, MyTimeColors.cardBorder, goldenCardShape)
            .padding(MyTimeSpacing.cardPadding),
        content = content,
    )
}

/** The main call to action: a filled primary pill, buttonHeight high. */
@Composable
fun PrimaryAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier.height(MyTimeSpacing.buttonHeight),
        shape = goldenPillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = MyTimeColors.primary,
            contentColor = MyTimeColors.onPrimary,
        ),
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Secondary pill, tonal by default. A caller that passes another container colour (primary or
 * primaryDim) gets onPrimary text on it.
 */
@Composable
fun GoldenPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = MyTimeColors.primaryContainer,
) {
    // The text colour is picked by exact equality with primaryContainer. The default gets primary
    // text, and any other container colour, light or dark, gets onPrimary. For example, primaryDim
    // gets onPrimary text.
    val contentColor = if (containerColor == MyTimeColors.primaryContainer) MyTimeColors.primary else MyTimeColors.onPrimary
    // The disabled colours are the same container and text pair at half alpha, so a disabled pill
    // keeps its tint instead of switching to the Material default grey.
    Button(
        onClick = onClick,
        modifier = modifier.height(MyTimeSpacing.smallButtonHeight),
        enabled = enabled,
        shape = goldenPillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor.copy(alpha = 0.5f),
            disabledContentColor = contentColor.copy(alpha = 0.5f),
        ),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** Neutral pill for leaving or ending something. */
@Composable
fun MutedPillButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The fill is the hairline colour cardBorder with secondary text, so this pill reads quieter
    // than the tonal and primary ones.
    Button(
        onClick = onClick,
        modifier = modifier.height(MyTimeSpacing.smallButtonHeight),
        shape = goldenPillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = MyTimeColors.cardBorder,
            contentColor = MyTimeColors.textSecondary,
        ),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** Outlined pill in the hairline colour, for cancel, sign-out and reset actions. */
@Composable
fun OutlinedQuietButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // A 1dp cardBorder outline with primary-text content and no fill, at the same small height and
    // pill shape as the other secondary buttons.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(MyTimeSpacing.smallButtonHeight),
        enabled = enabled,
        shape = goldenPillShape,
        border = BorderStroke(1.dp, MyTimeColors.cardBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MyTimeColors.textPrimary),
    ) {
        Text(text, fontSize = 15.sp)
    }
}

/** Thin primary outline with primary text. */
@Composable
fun HairlinePrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Only the border reacts to enabled: it drops to the hairline colour when disabled, while the
    // content colour passed here stays primary.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(MyTimeSpacing.smallButtonHeight),
        enabled = enabled,
        shape = goldenPillShape,
        border = BorderStroke(1.dp, if (enabled) MyTimeColors.primary else MyTimeColors.cardBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MyTimeColors.primary),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** One of the two side-by-side actions under the protection status on the mine page. */
@Composable
fun MineSecondaryAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // This only forwards to OutlinedQuietButton, so restyling that button restyles these mine-page
    // actions too.
    OutlinedQuietButton(text, onClick, modifier)
}

/** Clickable text with no container, mostly "‹ 返回". */
@Composable
fun GoldenTextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = MyTimeColors.primary,
) {
    // The clip comes before clickable, so the press ripple stays inside the rounded corners. The
    // padding comes after it, so the 8dp vertical padding is part of the touch area, not only the
    // glyphs.
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(MyTimeSpacing.smallCorner))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp, horizontal = 2.dp),
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** Whole-width row: title, the subtitle at the end and a chevron; the whole row is the target. */
@Composable
fun MineRow(title: String, subtitle: String, onClick: () -> Unit) {
    // Clickable wraps the vertical padding, so the whole 14dp-padded height responds to taps.
    // There is no horizontal padding, so the text lines up with the parent's inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MyTimeText.cardTitle)
        // The weighted spacer takes all leftover width, which pushes the subtitle and chevron to
        // the end of the row.
        Spacer(Modifier.weight(1f))
        Text(
            subtitle,
            textAlign = TextAlign.End,
            style = MyTimeText.caption,
        )
        Spacer(Modifier.size(6.dp))
        Text("›", color = MyTimeColors.textSecondary, fontSize = 20.sp)
    }
}

/** Low-emphasis link row with a chevron. */
@Composable
fun QuietLinkRow(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight sits on the text rather than on a spacer, so long link text wraps within the
        // space left before the chevron instead of pushing the chevron out.
        Text(text, style = MyTimeText.cardBody, color = MyTimeColors.textSecondary, modifier = Modifier.weight(1f))
        Text("›", color = MyTimeColors.textSecondary, fontSize = 18.sp)
    }
}

/** Segmented pill tabs; the selected tab is filled with primary. */
@Composable
fun GoldenPillTabs(tabs: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // The outer pill is the track. Its 4dp padding and the 4dp spacing leave a visible ring
    // between the track and the selected tab.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(goldenPillShape)
            .background(MyTimeColors.cardOnPlain)
            .border(1.dp, MyTimeColors.cardBorder, goldenPillShape)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Every tab takes weight 1f, so all tabs share the width equally. A selectedIndex that
        // matches no index, such as -1 or tabs.size, leaves every tab unfilled.
        tabs.forEachIndexed { index, tab ->
            val selected = index == selectedIndex
            // The clip comes before background and clickable, so both the primary fill and the
            // ripple of each tab stay pill-shaped.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(goldenPillShape)
                    .background(if (selected) MyTimeColors.primary else Color.Transparent)
                    .clickable { onSelect(index) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    tab,
                    color = if (selected) MyTimeColors.onPrimary else MyTimeColors.textSecondary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * A fixed 8dp filled circle in the given colour, with no text or semantics of its own.
 */
@Composable
fun StatusDot(statusColor: Color) {
    Box(Modifier.size(8.dp).background(statusColor, CircleShape))
}

/** Two-button dialog; a dangerous confirm is drawn in the negative colour. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmText: String,
    dangerousConfirm: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside, pressing back and pressing 取消 all call onDismiss. The dialog never hides
    // itself, so the caller must stop composing it from both onDismiss and onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmText, color = if (dangerousConfirm) MyTimeColors.negative else MyTimeColors.primary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", color = MyTimeColors.textSecondary) }
        },
        title = { Text(title, style = MyTimeText.cardTitle) },
        text = { Text(body, style = MyTimeText.cardBody) },
        containerColor = MyTimeColors.card,
    )
}

/** The brand medallion, at the size of a profile avatar. */
@Composable
fun BrandBadge() {
    MyTimeMark(46.dp)
}

/** An installed app's icon from PackageManager, or a plain rounded tile when there is none. */
@Composable
fun AppIcon(packageName: String, size: Dp) {
    val context = LocalContext.current
    // The size is rounded to pixels for the current density and then raised to at least 1, because
    // Bitmap.createBitmap throws on a zero width or height. For example, a size of 0.dp still
    // draws a 1×1 bitmap.
    val px = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
    // The packageName and px keys mean a different app or pixel size redraws the icon. Any other
    // recomposition reuses the cached bitmap.
    val icon = remember(packageName, px) {
        // getApplicationIcon throws for a package that isn't installed. runCatching turns that, or
        // any drawing failure, into null, and null selects the placeholder tile below.
        runCatching {
            val drawable = context.packageManager.getApplicationIcon(packageName)
            // The drawable is drawn into an ARGB_8888 bitmap at exactly the target size, so any
            // drawable type is rasterised at that size with its transparency kept.
            val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, px, px)
            drawable.draw(Canvas(bitmap))
            bitmap.asImageBitmap()
        }.getOrNull()
    }
    if (icon != null) {
        Image(icon, contentDescription = null, modifier = Modifier.size(size))
    } else {
        // The placeholder's corner radius is a quarter of the size. For example, a 48dp icon gets
        // 12dp corners.
        Box(
            Modifier
                .size(size)
                .clip(RoundedCornerShape(size * 0.25f))
                .background(MyTimeColors.primaryContainer),
        )
    }
}

/** A photo when there is one, else a colour block of the preset with the name's first letter. */
@Composable
fun ProfileAvatar(
    avatarKind: AvatarKind,
    presetId: String?,
    nickname: String?,
    username: String?,
    photo: Bitmap?,
    size: Dp,
) {
    // The photo is used only when both hold. A PHOTO kind with a null bitmap falls through to the
    // colour block.
    if (avatarKind == AvatarKind.PHOTO && photo != null) {
        // The key is the bitmap instance, so the conversion runs once per photo object rather than
        // on every recomposition.
        val image = remember(photo) { photo.asImageBitmap() }
        Image(
            image,
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        // The early return skips the preset block, so a photo avatar never composes the initial
        // letter.
        return
    }
    // DEFAULT and a PHOTO kind without a readable photo use the default preset.
    val preset = AvatarCatalog.of(if (avatarKind == AvatarKind.PRESET) presetId else null)
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(Color(preset.background)),
        contentAlignment = Alignment.Center,
    ) {
        // The letter scales with the avatar at 0.42 of its dp value, taken as sp. For example, a
        // 46dp avatar gets a 19.32sp letter.
        Text(
            AvatarCatalog.initial(nickname, username),
            color = Color(preset.foreground),
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Small pill with the membership label; paid memberships use the VIP badge colour. */
@Composable
fun MembershipBadge(membership: String) {
    // The comparison is exact and case-sensitive. Only "VIP" and "LIFETIME" get the badge tint;
    // any other string, such as "vip" or an unknown level, is styled as neutral. The label text
    // comes from MembershipCopy either way.
    val paid = membership == "VIP" || membership == "LIFETIME"
    val tint = if (paid) MyTimeColors.vipBadge else MyTimeColors.textSecondary
    // A paid badge sits on its own tint at 12% alpha. A neutral one sits on the hairline colour
    // with secondary text.
    Text(
        MembershipCopy.identityLabel(membership),
        modifier = Modifier
            .clip(goldenPillShape)
            .background(if (paid) tint.copy(alpha = 0.12f) else MyTimeColors.cardBorder)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = tint,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Paints the status and navigation bars and picks dark or light bar icons from the colour. */
@Suppress("DEPRECATION")
@Composable
fun MyTimeSystemBars(color: Color) {
    // When no Activity is found in the context chain, the function returns before registering the
    // effect, and the bars are left untouched.
    val activity = LocalContext.current.findActivity() ?: return
    // SideEffect runs after every successful composition, so the window always ends up with the
    // colour of the latest call.
    SideEffect {
        val window = activity.window
        window.statusBarColor = color.toArgb()
        window.navigationBarColor = color.toArgb()
        // Light bars mean dark icons. For example, white has luminance 1, so it gets dark icons,
        // and black has luminance 0, so it gets light icons.
        val light = color.luminance() > 0.5f
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
    }
}

/**
 * Walks down the ContextWrapper chain through baseContext until it finds an Activity. It returns
 * null at the first context that is neither an Activity nor a wrapper. Tail recursion keeps a deep
 * chain from growing the stack.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * A Material 3 Switch restyled with the app palette. The unchecked border matches its track.
 */
@Composable
fun ThemedSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // Only the enabled colours are set here. A disabled switch keeps the disabled colours that
    // SwitchDefaults.colors supplies.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = MyTimeColors.onPrimary,
            checkedTrackColor = MyTimeColors.primary,
            checkedBorderColor = MyTimeColors.primary,
            uncheckedThumbColor = MyTimeColors.card,
            uncheckedTrackColor = MyTimeColors.cardBorder,
            uncheckedBorderColor = MyTimeColors.cardBorder,
        ),
    )
}
