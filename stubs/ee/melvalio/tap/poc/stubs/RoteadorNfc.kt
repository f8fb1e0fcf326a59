/*
 * STAND-IN for the phone's NFC router. Robolectric's CardEmulation shadow does not answer
 * isDefaultServiceForAid; this one does what the router decides: an AID goes to a service when
 * the service is enabled and its host-apdu-service XML (the manifest's meta-data) declares it.
 */
package ee.melvalio.tap.poc.stubs

import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.cardemulation.CardEmulation
import android.nfc.cardemulation.HostApduService
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCardEmulation
import org.xmlpull.v1.XmlPullParser

@Implements(CardEmulation::class)
class RoteadorNfc : ShadowCardEmulation() {

    @Implementation
    fun isDefaultServiceForAid(service: ComponentName, aid: String): Boolean {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        val info = try {
            pm.getServiceInfo(service, PackageManager.GET_META_DATA or PackageManager.MATCH_DISABLED_COMPONENTS)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        val estado = pm.getComponentEnabledSetting(service)
        val ligado = estado == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
            (estado == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info.enabled)
        val xml = info.metaData?.getInt(HostApduService.SERVICE_META_DATA)?.takeIf { it != 0 } ?: return false
        if (!ligado) return false
        val leitor = app.resources.getXml(xml)
        while (leitor.next() != XmlPullParser.END_DOCUMENT) {
            if (leitor.eventType == XmlPullParser.START_TAG && leitor.name == "aid-filter" &&
                leitor.getAttributeValue("http://schemas.android.com/apk/res/android", "name").equals(aid, true)
            ) return true
        }
        return false
    }
}
