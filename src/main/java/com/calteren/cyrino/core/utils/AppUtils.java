/*
 * Static helpers that read a bundled asset into one string and tell whether the running process is
 * the app's main process. readFileToString logs any failure and still returns whatever it read
 * before the failure. isMainProcess compares the package name with the process name. On API 28 and
 * later that name comes from Application.getProcessName. Otherwise getProcessName(Context) first
 * reads /proc/<pid>/cmdline and falls back to searching ActivityManager's list of running app
 * processes.
 */
package com.calteren.cyrino.core.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppUtils {

    public static String readFileToString(Context context, String fileName) {

        // Lines are appended without separators, so an asset with lines "a" and "b" yields "ab".
        StringBuffer sb = new StringBuffer();
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String temp = bf.readLine();
            if (temp != null) {
                sb.append(temp);
            }

            while (bf.ready()) {
                String tmp = bf.readLine();
                // A null line is appended as an empty string, which leaves the result unchanged.
                if (tmp == null) {
                    tmp = "";
                }
                sb.append(tmp);
            }
            bf.close();
            inputStream.close();
        } catch (IOException e) {
            JMCoreLog.w("read config " + fileName + " IOException");
        } catch (Exception e) {
            JMCoreLog.w("read config " + fileName + " Exception: " + e.getMessage());
        }

        JMCoreLog.d("read file result: " + sb.toString());
        return sb.toString();
    }

    /**
     * 判断当前进程是否为主进程
     *
     * @param application
     * @return 是否为主进程
     */
    public static boolean isMainProcess(Application application) {
        if (application == null) return false;
        String processName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            processName = getProcessName(application);
        }

        // A secondary process such as "pkg:remote" differs from the package name and gives false,
        // as does a null process name.
        if (application.getPackageName().equals(processName)) {
            return true;
        }

        return false;
    }

    public static String getProcessName(Context context) {

        String processName = getProcessName(android.os.Process.myPid());

        // Falls back to ActivityManager only when /proc gave null or an empty name.
        if (TextUtils.isEmpty(processName)) {
            processName = getProcessNameImpl(context);
        }
        return processName;
    }

    public static String getProcessName(int pid) {
        BufferedReader cmdlineReader = null;
        try {
            cmdlineReader = new BufferedReader(new FileReader("/proc/" + pid + "/" + "cmdline"));
            String processName = cmdlineReader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // trim() strips surrounding whitespace and control characters, including the NUL
                // bytes that end the name in cmdline.
                processName = processName.trim();
            }
            return processName;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (cmdlineReader != null) {
                    cmdlineReader.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static String getProcessNameImpl(Context context) {
        try {
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Returns the name of the first entry whose pid matches this process, and null if none
            // matches or anything throws.
            if (manager.getRunningAppProcesses() != null) {
                int myPid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                    if (process.pid == myPid) {
                        if (!TextUtils.isEmpty(process.processName)) {
                            return process.processName;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
