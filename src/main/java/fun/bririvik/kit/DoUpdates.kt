/*
 * Runs the app's update check and install flow and keeps its progress in one observable state.
 * check asks Updater for a newer version on the IO dispatcher, then stores the result in state and
 * reports it through DoPopup. install reads the version info back out of that state and then
 * either opens the download link, asks for install permission, or downloads and installs inside
 * the app. installAborted and installFailed move their work onto the same main-thread scope before
 * touching state.
 */
package `fun`.bririvik.kit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Güncelleme denetimi ve kurulumu: durum + mevcutken popup'ta butonlu bildirim. */
object DoUpdates {
    /**
     * SupervisorJob stops one failed launch from cancelling the scope. Main.immediate runs state
     * and popup updates on the main thread, without re-dispatching when the caller is already
     * there.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Compose state, so any UI that reads it recomposes when it changes. Only code in this module
     * can write it.
     */
    var state by mutableStateOf<UpdateState>(UpdateState.Idle); internal set

    /**
     * Zero means no automatic check has run yet in this process.
     */
    private var lastAuto = 0L

    /** Sessiz denetim; en fazla 30 dakikada bir çalışır. */
    fun autoCheck(activity: Activity) {
        // Güncelleme zaten bulunduysa ve açık popup yoksa yeniden göster, denetleme.
        (state as? UpdateState.Available)?.let {
            // The return leaves autoCheck from inside the inline let, so no new check runs while
            // an update is known.
            if (DoPopup.current == null) showAvailable(activity, it.info); return
        }
        if (state is UpdateState.Downloading || state is UpdateState.Checking) return
        val now = System.currentTimeMillis()
        // The limit is 30*60*1000 = 1,800,000 ms. After a check at time t, the next automatic
        // check runs at t+1,800,000 or later. The timestamp is saved even if that check later
        // fails.
        if (lastAuto == 0L || now - lastAuto >= 30L * 60 * 1000) {
            lastAuto = now
            check(activity, manual = false)
        }
    }

    fun check(activity: Activity, manual: Boolean) {
        if (state is UpdateState.Downloading || state is UpdateState.Checking) return
        // Silent checks leave the state unchanged, so the UI shows no checking indicator.
        if (manual) state = UpdateState.Checking
        scope.launch {
            try {
                val info = withContext(Dispatchers.IO) { Updater.check(activity.packageName) }
                DoKit.lastUpdateCheck = System.currentTimeMillis()
                if (info != null) {
                    state = UpdateState.Available(info)
                    showAvailable(activity, info)
                } else {
                    // For silent checks, no result and errors both fall back to Idle without
                    // showing a popup.
                    state = if (manual) UpdateState.UpToDate else UpdateState.Idle
                    if (manual) DoPopup.show(DoKit.appName + " güncel", "Sürüm " + DoKit.versionName)
                }
            } catch (e: Exception) {
                state = UpdateState.Idle
                if (manual) DoPopup.show("Denetlenemedi", "İnternet bağlantını kontrol et", true)
            }
        }
    }

    /** Mevcut sürüm için: uygulama içi popup'ta bilgi + Güncelle butonu. */
    internal fun showAvailable(activity: Activity, info: UpdateInfo) {
        DoPopup.action("Yeni sürüm hazır", "Güncelle", DoKit.appName + " " + info.name) { install(activity) }
    }

    /** Kurulum izni bildirilmişse uygulama içinde indir + kur, yoksa indirme bağlantısını aç. */
    fun install(activity: Activity) {
        // Only Available and Failed carry version info. If that info is null, a manual check runs
        // instead.
        val info = when (val s = state) {
            is UpdateState.Available -> s.info
            is UpdateState.Failed -> s.info
            else -> null
        }
        if (info == null) { check(activity, manual = true); return }
        // If the app does not declare the install permission, the download URL is opened
        // externally instead.
        if (!Updater.declaresInstall(activity)) {
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .onSuccess { DoPopup.show("Güncelleme indiriliyor", "İnince bildirimden dokunup kur") }
                .onFailure { DoPopup.show("İndirme açılamadı", isError = true) }
            return
        }
        if (!Updater.canInstall(activity)) {
            DoPopup.action("Yükleme izni gerekli",
                "İzin ver", "İzin verdikten sonra Güncelle'ye dokun") {
                // The popup is shown again so the user can tap Güncelle once permission has been
                // granted.
                Updater.requestPermission(activity); showAvailable(activity, info)
            }
            return
        }
        // Setting Downloading before the launch makes check and autoCheck return early during the
        // download.
        state = UpdateState.Downloading(info, 0); progress(info, 0)
        scope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    Updater.download(activity, info) { p ->
                        scope.launch { state = UpdateState.Downloading(info, p); progress(info, p) }
                    }
                }
                withContext(Dispatchers.IO) { Updater.install(activity, apk) }
                // Going back to Available means autoCheck can show the popup again if the user
                // leaves the installer.
                state = UpdateState.Available(info)
                DoPopup.show("Yükleniyor", DoKit.appName + " " + info.name)
            } catch (e: Exception) {
                state = UpdateState.Failed(info, e.message ?: "Bağlantı hatası")
                DoPopup.action("Güncelleme yapılamadı",
                    "Tekrar dene", e.message?.take(80) ?: "Bağlantı hatası", error = true) { install(activity) }
            }
        }
    }

    /** İndirme ilerlemesini popup'ta gösterir. */
    internal fun progress(info: UpdateInfo, percent: Int) {
        // For example, percent 45 gives progress 0.45 and text "%45". replaceId is taken from the
        // version code.
        DoPopup.set(PopupData("Güncelleme indiriliyor",
            DoKit.appName + " " + info.name + " · %" + percent,
            progress = percent / 100f, indeterminate = false, replaceId = -info.code.toLong()))
    }

    /** Kullanıcı kurulumdan vazgeçti: güncelleme popup'ını kapat. */
    internal fun installAborted() {
        scope.launch {
            // Only dismisses while the state is still Available, so a Failed popup stays open.
            if (state is UpdateState.Available) DoPopup.dismiss()
        }
    }

    /** Kurulum hatası: durumu başarısız yap ki tekrar dene çalışsın. */
    internal fun installFailed(message: String?) {
        scope.launch {
            // info is null unless the state was Available. That null makes a retry through install
            // run a fresh check.
            val info = (state as? UpdateState.Available)?.info
            state = UpdateState.Failed(info, message ?: "Yüklenemedi")
            DoPopup.show("Güncelleme yüklenemedi", message?.take(80), true)
        }
    }
}
