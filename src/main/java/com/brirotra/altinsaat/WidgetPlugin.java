/*
 * Capacitor plugin method that parses the app's summary JSON string, hands it to Ozet, refreshes
 * the widgets and schedules background work, then resolves or rejects the call.
 */
package com.brirotra.altinsaat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Uygulamadan gelen özeti kaydeder, widget'ları yeniler ve işleri planlar.
 *   { "json": "<özet gövde dizgisi>" }
 */
@CapacitorPlugin(name = "AltinSaatWidget")
public class WidgetPlugin extends Plugin {

    @PluginMethod
    public void update(PluginCall call) {
        String json = call.getString("json");

        // A missing json key rejects the call before anything is stored or scheduled.
        if (json == null) {
            call.reject("json yok");
            return;
        }

        try {
            Ozet.uygulamadan(getContext(), new JSONObject(json));

            GunBatimiWidget.hepsiniYenile(getContext());
            GokyuzuWorker.planla(getContext());
            // Ozet.oku runs only after Ozet.uygulamadan has handled the new summary.
            GokyuzuWorker.aksamiPlanla(getContext(), Ozet.oku(getContext()));

            call.resolve();
        } catch (Exception e) {
            // A JSON parse error or a failure in any step rejects the call, and steps that already
            // ran are not undone.
            call.reject("Özet kaydedilemedi", e);
        }
    }
}
