package com.zallaren.remote42.rsp.pojo;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * One running process as the remote-support process list shows it: the app's label (or the
 * process name when no app has it), the process name, pid and uid.
 */
public class ProcessDetails {

    public String name;
    public String processName;
    public int pid;
    public int uid;

    public ProcessDetails(ActivityManager.RunningAppProcessInfo info, PackageManager pm) {
        this.processName = info.processName;
        this.pid = info.pid;
        this.uid = info.uid;
        this.name = info.processName;
        try {
            // A process name is "package" or "package:suffix".
            String packageName = info.processName.split(":")[0];
            ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(app);
            if (label != null && label.length() > 0) {
                this.name = label.toString();
            }
        } catch (Exception e) {
            // not an installed package: the process name stands
        }
    }

    @Override
    public String toString() {
        return pid + "\t" + name + "\t" + processName;
    }
}
