package com.welvelia.android.tv.root.view.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The share targets of an intent (the activities that take it) and the history of the targets
 * chosen, kept per history file: the most chosen targets come first while history is enabled.
 */
public class ShareHistory {

    private static final Map<String, ShareHistory> instances = new HashMap<>();

    private final Context context;
    private final SharedPreferences history;
    private Intent intent;
    private boolean enabled = true;
    private final List<ResolveInfo> targets = new ArrayList<>();

    private ShareHistory(Context context, String historyFile) {
        this.context = context.getApplicationContext();
        this.history = this.context.getSharedPreferences(historyFile, Context.MODE_PRIVATE);
    }

    public static synchronized ShareHistory getInstance(Context context, String historyFile) {
        ShareHistory instance = instances.get(historyFile);
        if (instance == null) {
            instance = new ShareHistory(context, historyFile);
            instances.put(historyFile, instance);
        }
        return instance;
    }

    /** The intent to share: its targets are the activities that resolve it. */
    public void addIntent(Intent intent) {
        this.intent = intent;
        loadTargets();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        loadTargets();
    }

    public int getTargetCount() {
        return targets.size();
    }

    public ResolveInfo getTarget(int index) {
        return targets.get(index);
    }

    /**
     * The intent sent to the target at the index, or null for an unknown index. The choice is
     * recorded while history is enabled.
     */
    public Intent getIntent(int index) {
        if (intent == null || index < 0 || index >= targets.size()) {
            return null;
        }
        ResolveInfo target = targets.get(index);
        ComponentName component = new ComponentName(target.activityInfo.packageName, target.activityInfo.name);
        if (enabled) {
            String key = component.flattenToString();
            history.edit().putInt(key, history.getInt(key, 0) + 1).apply();
        }
        Intent chosen = new Intent(intent);
        chosen.setComponent(component);
        return chosen;
    }

    private void loadTargets() {
        targets.clear();
        if (intent == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        targets.addAll(pm.queryIntentActivities(intent, 0));
        if (enabled) {
            Collections.sort(targets, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo a, ResolveInfo b) {
                    return count(b) - count(a);
                }
            });
        }
    }

    private int count(ResolveInfo target) {
        return history.getInt(new ComponentName(target.activityInfo.packageName, target.activityInfo.name).flattenToString(), 0);
    }
}
