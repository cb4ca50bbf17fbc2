/*
 * Small Compose-free builders for a settings-style screen: each function returns a fresh, fully
 * styled Android view, with all sizes given in dp and converted through `dp`, so a screen is
 * assembled by nesting `column`, `card` and the button and text helpers. Several helpers set
 * `LinearLayout.LayoutParams` with a bottom margin, so they are meant to be added to a vertical
 * `LinearLayout` and stack with built-in spacing. Button, pill and status backgrounds all share
 * one rounded `GradientDrawable` shape from `buttonBackground`.
 */
package cloud.weltarel.capture.v2

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.card.MaterialCardView

/**
 * Scales by screen density and truncates toward zero, e.g. dp(15) at density 2.625 gives 39.375,
 * returned as 39.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Only the horizontal padding is configurable; top and bottom stay at 16 and 28 dp.
 */
internal fun column(context: Context, padding: Int = 20): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(context.dp(padding), context.dp(16), context.dp(padding), context.dp(28))
    // Hex literals starting with 0xFF exceed Int range in Kotlin and are Long, hence the `toInt()`
    // conversions throughout.
    setBackgroundColor(0xFFF4F6F2.toInt())
}

internal fun heading(context: Context, value: String, size: Float = 28f): TextView =
    TextView(context).apply {
        text = value
        textSize = size
        setTextColor(0xFF182022.toInt())
        // Passing the view's current typeface keeps the font family and only switches the style to
        // bold.
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
    }

internal fun title(context: Context, value: String): TextView =
    heading(context, value).apply { setPadding(0, context.dp(8), 0, context.dp(18)) }

internal fun bodyText(context: Context, value: String, size: Float = 15f): TextView =
    TextView(context).apply {
        text = value
        textSize = size
        setTextColor(0xFF66716E.toInt())
        setLineSpacing(0f, 1.2f)
    }

internal fun labelText(context: Context, value: String, color: Int = 0xFF176B60.toInt()): TextView =
    TextView(context).apply {
        text = value
        textSize = 12f
        setTextColor(color)
        setTypeface(typeface, Typeface.BOLD)
        letterSpacing = 0.08f
    }

/**
 * The `content` lambda runs with the inner padded `LinearLayout` as receiver, so any `addView`
 * inside it places children within the card's padding rather than on the card itself.
 */
internal fun card(context: Context, content: LinearLayout.() -> Unit): MaterialCardView =
    MaterialCardView(context).apply {
        radius = context.dp(15).toFloat()
        cardElevation = 0f
        strokeWidth = context.dp(1)
        strokeColor = 0xFFDDE3DF.toInt()
        setCardBackgroundColor(Color.WHITE)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(15), context.dp(14), context.dp(15), context.dp(14))
            content()
        })
        // These params take effect only if the card's parent is a `LinearLayout`, which gives
        // stacked cards a 10 dp gap.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = context.dp(10)
        }
    }

/**
 * Shared rounded background; the stroke is drawn only when a stroke color is passed.
 */
private fun Context.buttonBackground(color: Int, stroke: Int? = null): GradientDrawable =
    GradientDrawable().apply {
        cornerRadius = dp(14).toFloat()
        setColor(color)
        if (stroke != null) setStroke(dp(1), stroke)
    }

internal fun primaryButton(context: Context, value: String, click: () -> Unit): Button =
    Button(context).apply {
        text = value
        isAllCaps = false
        textSize = 16f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Color.WHITE)
        // A null mask makes the ripple clip to the rounded content drawable; `0x33FFFFFF` fits in
        // an Int, so unlike the 0xFF colors it needs no `toInt()`.
        background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), context.buttonBackground(0xFF176B60.toInt()), null)
        // Removes the theme's default pressed-state elevation animation so the flat background is
        // not lifted on touch.
        stateListAnimator = null
        minHeight = context.dp(54)
        setPadding(context.dp(16), context.dp(10), context.dp(16), context.dp(10))
        // The lambda is wrapped so callers pass a plain `() -> Unit` that ignores the clicked
        // view.
        setOnClickListener { click() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = context.dp(9)
        }
    }

internal fun secondaryButton(context: Context, value: String, click: () -> Unit): Button =
    Button(context).apply {
        text = value
        isAllCaps = false
        textSize = 15f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(0xFF176B60.toInt())
        // Same construction as the primary button but on a white outlined background with a
        // smaller height and margin.
        background = RippleDrawable(ColorStateList.valueOf(0x22176B60), context.buttonBackground(Color.WHITE, 0xFFDDE3DF.toInt()), null)
        stateListAnimator = null
        minHeight = context.dp(48)
        setPadding(context.dp(14), context.dp(8), context.dp(14), context.dp(8))
        setOnClickListener { click() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = context.dp(8)
        }
    }

/**
 * Plain alias: produces exactly the button `primaryButton` builds.
 */
internal fun action(context: Context, value: String, click: () -> Unit): Button = primaryButton(context, value, click)

internal fun pill(context: Context, value: String, positive: Boolean = true): TextView =
    TextView(context).apply {
        text = value
        textSize = 12f
        setTypeface(typeface, Typeface.BOLD)
        // `positive` selects both text and background color together, keeping the pair consistent.
        setTextColor(if (positive) 0xFF176B60.toInt() else 0xFF9A5A00.toInt())
        background = context.buttonBackground(if (positive) 0xFFE5F1ED.toInt() else 0xFFFFEAE5.toInt())
        setPadding(context.dp(10), context.dp(5), context.dp(10), context.dp(5))
    }

internal fun compactStatus(context: Context, primary: String, secondary: String = "", warning: Boolean = false): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.dp(13), context.dp(10), context.dp(13), context.dp(10))
        background = context.buttonBackground(if (warning) 0xFFFFEAE5.toInt() else 0xFFE5F1ED.toInt())
        addView(bodyText(context, primary, 14f).apply {
            setTextColor(0xFF182022.toInt())
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // A blank secondary string adds no second view, so the primary text fills the whole row.
        if (secondary.isNotBlank()) addView(bodyText(context, secondary, 13f).apply {
            gravity = Gravity.END
            setTextColor(if (warning) 0xFF9A5A00.toInt() else 0xFF176B60.toInt())
        })
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = context.dp(10)
        }
    }

internal fun spacer(context: Context, height: Int): View = View(context).apply {
    // Plain `ViewGroup.LayoutParams` with a 1 px width; only the height matters, and the parent
    // converts the params when the view is added.
    layoutParams = ViewGroup.LayoutParams(1, context.dp(height))
}
