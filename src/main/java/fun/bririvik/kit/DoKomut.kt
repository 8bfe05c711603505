package `fun`.bririvik.kit

import android.content.Context
import org.json.JSONObject

/**
 * Asistanın kullanabildiği tek bir yetenek.
 */
class DoKomut(

    /** Modelin gördüğü kısa ad. */
    val ad: String,

    /** Modele aracı anlatan satır. */
    val aciklama: String,

    /** Modelin doldurduğu değerler. */
    val parametreler: List<DoParam> = emptyList(),

    /** Aracı çalıştıran gövde. */
    val calistir: (Context, JSONObject) -> DoSonuc)
