package `fun`.bririvik.kit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Do ailesinden gelen anahtar paylaşımlarının ve anahtar taleplerinin alıcısı.
 * Gönderen, yanındaki PendingIntent'in oluşturucu paketiyle doğrulanır.
 */
class DoKeyReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val from = DoKeyShare.sender(i, c.packageName) ?: return
        when (i.action) {
            DoKeyShare.ACTION -> {
                // Aşırı büyük yapılandırma yok sayılır.
                val rawConfig = i.getStringExtra("")?.takeIf { it.length < 20_000 }
                val config = rawConfig
                    ?.let { runCatching { AiConfig.parse(JSONObject(it)) }.getOrNull() }
                if (config != null) {
                    DoAi.absorb(c, config)
                    return
                }
                i.getStringExtra("key")?.trim()?.takeIf { it.length <= 200 }?.let {
                    DoSpeech.setGeminiKey(c, it, false)
                }
            }
            DoKeyShare.REQUEST -> {
                val config = DoAi.config(c)
                if (config.ready) DoKeyShare.sendConfig(c, config, from)
            }
        }
    }
}
