/*
 * Builds a crash screen from plain Android views, with a scrollable stack trace and three buttons.
 * The trace comes from the "trace" intent extra, or else from son-hata.txt in filesDir. Copy puts
 * the trace on the clipboard, Share sends it through a chooser, and Close ends the task. Every
 * size is written in dp and turned into pixels by px using the screen density.
 */
package `fun`.bririvik.kit

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File

/**
 * Çökme ekranı. Kullanıcı hatayı görüp kopyalayabilir ya da paylaşabilir.
 */
class CrashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // İz intent ile gelmezse saklı dosyaya bakılır.
        val trace =
            intent.getStringExtra("trace")
                ?: runCatching { File(filesDir, DoCrash.FILE).readText() }.getOrDefault("")
        // Density scales dp values: at 2.75, px(d, 18) gives 49.5, which truncates to 49.
        val d = resources.displayMetrics.density
        window.statusBarColor = Color.rgb(0x0D, 0x0D, 0x0E)
        window.navigationBarColor = Color.rgb(0x0D, 0x0D, 0x0E)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.rgb(0x0D, 0x0D, 0x0E))
        root.setPadding(px(d, 18), px(d, 36), px(d, 18), px(d, 18))

        val title = TextView(this)
        title.text = "Uygulama kapandı"
        title.textSize = 26f
        title.setTextColor(Color.rgb(0xF5, 0xF5, 0xF7))
        title.setTypeface(Typeface.DEFAULT_BOLD)
        root.addView(title)

        val subtitle = TextView(this)
        subtitle.text = "Aşağıdaki ayrıntıyı kopyalayıp gönder."
        subtitle.textSize = 15f
        subtitle.setTextColor(Color.rgb(0x99, 0x99, 0x9F))
        subtitle.setPadding(0, px(d, 6), 0, px(d, 14))
        root.addView(subtitle)

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.rgb(0x19, 0x19, 0x1B))
        scroll.setPadding(px(d, 14), px(d, 14), px(d, 14), px(d, 14))
        val traceText = TextView(this)
        traceText.text = trace
        traceText.textSize = 12f
        traceText.setTextColor(Color.rgb(0xC7, 0xC7, 0xDB))
        traceText.typeface = Typeface.MONOSPACE
        traceText.setTextIsSelectable(true)
        scroll.addView(traceText)
        // Width is MATCH_PARENT. Height 0 with weight 1 lets the trace area take all the height
        // left after the texts and the buttons.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.gravity = Gravity.CENTER
        buttons.setPadding(0, px(d, 14), 0, 0)
        // Copy and Share share these params. With zero width and weight 1, the row splits into
        // equal thirds together with Close, and marginEnd spaces the first two.
        val third = LinearLayout.LayoutParams(0, px(d, 50), 1f)
        third.marginEnd = px(d, 8)

        val copy = createButton(this, d, "Kopyala", true) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Hata", trace))
        }
        // This replaces the listener that createButton set, and it also changes the label after
        // copying.
        copy.setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Hata", trace))
            copy.text = "Kopyalandı"
        }
        buttons.addView(copy, third)
        buttons.addView(
            createButton(this, d, "Paylaş", false) {
                // Any error from starting the share chooser is dropped, and the screen stays open.
                runCatching {
                    startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, trace),
                            "Paylaş",
                        ),
                    )
                }
            },
            third,
        )
        buttons.addView(
            createButton(this, d, "Kapat", false) { finishAndRemoveTask() },
            LinearLayout.LayoutParams(0, px(d, 50), 1f),
        )
        root.addView(buttons)

        setContentView(root)
    }

    /**
     * Builds a rounded button. A primary button gets a light fill with dark text, and the others
     * get a dark fill with light text. The corner radius is 15 dp times density.
     */
    private fun createButton(
        a: Activity,
        d: Float,
        text: String,
        primary: Boolean,
        onClick: () -> Unit,
    ): Button {
        val b = Button(a)
        b.text = text
        b.isAllCaps = false
        b.textSize = 15f
        b.setTextColor(if (primary) Color.rgb(0x20, 0x20, 0x2B) else Color.rgb(0xF5, 0xF5, 0xF7))
        val bg = GradientDrawable()
        bg.cornerRadius = 15f * d
        bg.setColor(if (primary) Color.rgb(0xC7, 0xC7, 0xDB) else Color.rgb(0x27, 0x27, 0x29))
        b.background = bg
        b.setOnClickListener { onClick() }
        return b
    }

    /**
     * The result truncates toward zero, so 50 dp gives 75 at density 1.5 and 66 at density 1.33.
     */
    private fun px(d: Float, dp: Int): Int = (dp * d).toInt()
}
