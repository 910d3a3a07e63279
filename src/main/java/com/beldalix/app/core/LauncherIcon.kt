package com.beldalix.app.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * 应用图标隐藏/显示
 *
 * 通过 PackageManager 禁用本应用的启动入口组件，桌面便不再显示该图标；
 * 重新启用即恢复显示。
 */
object LauncherIcon {

    /** 本应用的启动入口组件；取不到时为 null */
    private fun launcherComponent(context: Context): ComponentName? {
        // The launcher activity is looked up including disabled components, so it is still found
        // once hidden. Null when the package has none or the lookup throws; both public methods
        // then do nothing.
        return try {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            context.packageManager
                .queryIntentActivities(launcher, PackageManager.MATCH_DISABLED_COMPONENTS)
                .firstOrNull()?.activityInfo?.let { ComponentName(it.packageName, it.name) }
        } catch (e: Exception) {
            null
        }
    }

    /** 当前图标是否已隐藏（启动组件处于禁用状态） */
    fun isHidden(context: Context): Boolean {
        val comp = launcherComponent(context) ?: return false
        // Only an explicit DISABLED counts as hidden. The DEFAULT state reads as visible.
        val state = context.packageManager.getComponentEnabledSetting(comp)
        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }

    /** 隐藏图标（禁用启动组件）或显示（重新启用） */
    fun setHidden(context: Context, hidden: Boolean) {
        val comp = launcherComponent(context) ?: return
        // DONT_KILL_APP keeps the process running while the component state changes.
        context.packageManager.setComponentEnabledSetting(
            comp,
            if (hidden) PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }
}
