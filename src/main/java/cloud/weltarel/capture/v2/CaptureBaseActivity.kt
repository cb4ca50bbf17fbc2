package cloud.weltarel.capture.v2

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.card.MaterialCardView

/**
 * The base of every screen. The member helpers hand on to the ones in Ui.kt with this activity as
 * the context.
 */
abstract class CaptureBaseActivity : AppCompatActivity() {
    fun dp(context: Context, value: Int): Int = context.dp(value)

    fun column(padding: Int = 20): LinearLayout = column(this, padding)

    fun title(value: String): TextView = title(this, value)

    fun heading(value: String, size: Float = 28f): TextView = heading(this, value, size)

    fun bodyText(value: String, size: Float = 15f): TextView = bodyText(this, value, size)

    fun labelText(value: String, color: Int = 0xFF176B60.toInt()): TextView = labelText(this, value, color)

    fun card(content: LinearLayout.() -> Unit): MaterialCardView = card(this, content)

    fun primaryButton(value: String, click: () -> Unit): Button = primaryButton(this, value, click)

    fun secondaryButton(value: String, click: () -> Unit): Button = secondaryButton(this, value, click)

    fun pill(value: String, positive: Boolean = true): TextView = pill(this, value, positive)

    fun compactStatus(primary: String, secondary: String = "", warning: Boolean = false): LinearLayout =
        compactStatus(this, primary, secondary, warning)

    fun spacer(height: Int): View = spacer(this, height)
}
