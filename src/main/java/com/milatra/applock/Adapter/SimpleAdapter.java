package com.milatra.applock.Adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.Fragments.AppFragment;
import com.milatra.applock.R;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.utils.AppInfo;

import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * One row per app: its icon, its name and a toggle that locks or unlocks it.
 */
public class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.AppViewHolder> {

    private final PackageManager packageManager;
    private final AppFragment appFragment;
    private List<AppInfo> apps;

    public SimpleAdapter(Context context, List<AppInfo> apps, AppFragment appFragment) {
        this.packageManager = context.getPackageManager();
        this.apps = apps;
        this.appFragment = appFragment;
    }

    /**
     * Shows another list, such as a search result; the list given before is left as it was.
     */
    void setApps(List<AppInfo> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    private ApplicationDetails findDetails(String packageName) {
        return cupboard().withDatabase(AppLockApplication.getInstance().db).query(ApplicationDetails.class)
                .withSelection("appPackageName = ?", packageName).get();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        final AppInfo appInfo = apps.get(position);
        final String packageName = appInfo.resolveInfo.activityInfo.packageName;
        holder.icon.setImageDrawable(appInfo.resolveInfo.loadIcon(packageManager));
        holder.name.setText(appInfo.appName);
        ApplicationDetails details = findDetails(packageName);
        holder.lockSwitch.setOnCheckedChangeListener(null);
        holder.lockSwitch.setChecked(details != null && details.isLocked);
        holder.lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApplicationDetails details = findDetails(packageName);
                if (details == null) {
                    details = new ApplicationDetails();
                    details.appName = appInfo.appName;
                    details.appPackageName = packageName;
                }
                details.isLocked = isChecked;
                cupboard().withDatabase(AppLockApplication.getInstance().db).put(details);
                if (isChecked) {
                    appFragment.showAccessibilityDialogIfNeeded(true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final SwitchCompat lockSwitch;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            name = itemView.findViewById(R.id.app_name);
            lockSwitch = itemView.findViewById(R.id.app_lock_switch);
        }
    }
}
