/*
 * Describes one wizard step as a module type plus four resource ids for icon, title, summary and
 * action. The shorter constructors chain to the five-argument one and fill missing ids with 0, so
 * each of the five shared constants carries only a module. Parceling writes the four ids and then
 * the module name, and the Parcel constructor reads them back in that same order.
 */
package com.welvelia.android.theme.common.view.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.modules.Module;

public class WizardStep implements Parcelable {

    /**
     * These constants have every resource id set to 0.
     */
    public static final WizardStep NETWORK_STEP = new WizardStep(Module.ModuleType.APP_MANAGER_NETWORK_MODULE);

    public static final WizardStep COMPATIBILITY_STEP = new WizardStep(Module.ModuleType.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE);

    public static final WizardStep TIME_SETTINGS_STEP = new WizardStep(Module.ModuleType.APP_MANAGER_TIME_AND_SETTINGS_MODULE);

    public static final WizardStep WIFI_STEP = new WizardStep(Module.ModuleType.APP_MANAGER_WIFI_MODULE);

    public static final WizardStep ALERT_STEP = new WizardStep(Module.ModuleType.APP_MANAGER_ALERT_MODULE);

    public final int iconResId;

    public final int titleResId;

    public final int summaryResId;

    public final int actionResId;

    public final Module.ModuleType module;

    public WizardStep(Module.ModuleType module) {
        this(module, 0, 0, 0);
    }

    public WizardStep(Module.ModuleType module, int iconResId, int titleResId, int summaryResId) {
        this(module, iconResId, titleResId, summaryResId, 0);
    }

    public WizardStep(Module.ModuleType module, int iconResId, int titleResId, int summaryResId, int actionResId) {
        this.module = module;
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.summaryResId = summaryResId;
        this.actionResId = actionResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.iconResId);
        out.writeInt(this.titleResId);
        out.writeInt(this.summaryResId);
        out.writeInt(this.actionResId);
        // Written as text and read back with valueOf, so module must be non-null and the string
        // must match a constant name; the default enum toString gives exactly that name.
        out.writeString(this.module.toString());
    }

    public static final Creator<WizardStep> CREATOR = new Creator<WizardStep>() {
        @Override
        public WizardStep createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public WizardStep[] newArray(int size) {
            return newWizardStepArray(size);
        }

        public WizardStep readFromParcel(Parcel in) {
            return new WizardStep(in);
        }

        public WizardStep[] newWizardStepArray(int size) {
            return new WizardStep[size];
        }
    };

    /**
     * Reads the ints in the order they were written (icon, title, summary, action) and then the
     * module name; changing one side without the other shifts every field.
     */
    WizardStep(Parcel in) {
        iconResId = in.readInt();
        titleResId = in.readInt();
        summaryResId = in.readInt();
        actionResId = in.readInt();
        module = Module.ModuleType.valueOf(in.readString());
    }
}
