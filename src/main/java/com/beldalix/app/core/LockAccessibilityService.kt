/*
 * Watches window changes and, while LockGate says to lock, sends the user home and brings
 * LockActivity to the front. It skips this app, packages with the same prefix and system UI, and
 * stops when LockGate data is stale or a bypass is active. Settings packages are handled first,
 * while settings blocking is on.
 */
package com.beldalix.app.core

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * 无障碍服务：监听 TYPE_WINDOW_STATE_CHANGED，
 * 窗口切换到其它应用且当前需要上锁时，拉起 LockActivity。
 */
class LockAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        // Events with no package name are ignored, since none of the checks below can apply.
        val pkg = event.packageName?.toString() ?: return

        // 永远不锁：本应用、同前缀应用、系统 UI
        if (pkg == packageName) return
        if (pkg.startsWith("com.beldalix")) return
        if (pkg.startsWith("com.android.systemui")) return

        // LockGate 状态超过 2 分钟未更新则视为过期，放行
        val staleness = System.currentTimeMillis() - LockGate.lastUpdate
        // lastUpdate is compared against wall-clock milliseconds. If it was last set 150 s ago,
        // 150_000 exceeds 120_000, so nothing is locked.
        if (staleness > 120_000L) return

        // 已放行或无需上锁：不拦
        if (LockGate.isBypassed()) return
        if (!LockGate.shouldLock) return

        // 上锁时屏蔽系统设置，由 LockGate.blockSettings 控制
        if (LockGate.blockSettings && isSettingsPackage(pkg)) {
            // 先拉起锁屏，再回到桌面
            val i = Intent(this, LockActivity::class.java).apply {
                // These flags reuse an existing LockActivity and move it forward instead of
                // stacking new copies on each window event.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            // For settings screens the lock is started before going home; other apps get the
            // reverse order below.
            startActivity(i)
            performGlobalAction(GLOBAL_ACTION_HOME)
            return
        }

        // 其它应用：先回桌面，再把锁屏拉到前台
        performGlobalAction(GLOBAL_ACTION_HOME)
        val intent = Intent(this, LockActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        startActivity(intent)
    }

    override fun onInterrupt() { /* ignore */ }

    /**
     * 判定是否为系统设置类包，需拦截。
     * 覆盖原生 Settings 与常见厂商自定义设置/包管理包名。
     */
    private fun isSettingsPackage(pkg: String): Boolean {
        // The stock settings package uses a prefix match, which also catches its sub-packages. The
        // vendor settings and permission packages need an exact match.
        return pkg.startsWith("com.android.settings") ||   // 原生系统设置
                pkg == "com.xiaomi.misettings" ||          // 小米自定义设置
                pkg == "com.huawei.systemmanager" ||     // 华为系统管理器
                pkg == "com.coloros.safecenter" ||       // OPPO 安全中心
                pkg == "com.oplus.battery" ||              // OPPO 电池管理
                pkg == "com.vivo.permissionmanager"        // vivo 权限管理
    }
}
