package com.welvelia.android.alerting.intent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.welvelia.android.alerting.R;

/**
 * L'AlertServiceLocator est un utilitaire permettant d'identifier le service gérant les notifications
 */
public class AlertServiceLocator {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(AlertServiceLocator.class);

    /**
     * Identifie l'intent permettant d'exécuter le service en charge des notifications
     * @param ctx : contexte de l'application
     * @return Intent : l'intent d'exécution du service. Null si non trouvé.
     */
    public static Intent findAlertIntent(Context ctx) {
        return findServiceIntent(ctx, R.string.alerting_alert_label);
    }

    /**
     * Identifie l'intent permettant d'exécuter un service, en fonction du label associé
     *
     * @param ctx : contexte de l'application
     * @param labelStringsId : id de la chaine utilisée comme label du service
     * @return Intent : l'intent d'exécution du service. Null si non trouvé.
     */
    public static Intent findServiceIntent(Context ctx, int labelStringsId) {
        Intent intent = null;

        try {
            // GET_SERVICES is what fills info.services. Without it the array stays null and
            // nothing is ever found.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SERVICES);
            ServiceInfo[] services = info.services;
            if (services != null) {
                for (ServiceInfo service : services) {
                    // A service is matched on the resource id of its manifest label, not on its
                    // class name. The loop does not stop at the first match, so if several
                    // services share the label, the last one declared wins.
                    if (service.labelRes == labelStringsId) {
                        // A ClassNotFoundException leaves the loop at once. The method then
                        // returns whatever match was found before it, or null.
                        Class<?> cls = Class.forName(service.name);
                        intent = new Intent(ctx, cls);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Null when no service carries the label or the package lookup fails.
        return intent;
    }


}
