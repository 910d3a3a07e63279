/*
 * Asks the user, through the system prompt, to make AdminReceiver a device administrator, and
 * closes right away if it already is. When the prompt returns, the result code is written to the
 * event log before the activity finishes.
 */
package com.beldalix.app.core

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * 设备管理员激活入口
 *
 * 若尚未激活，用 DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN 调起系统激活页（需用户确认）；
 * 系统激活页返回后记录结果并结束本 Activity。
 */
class DeviceAdminActivity : Activity() {
    companion object {
        /**
         * Tags the admin request so onActivityResult can tell its result from any other.
         */
        private const val REQ_ADMIN = 9001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(this, AdminReceiver::class.java)

        // 已激活 → 直接退出
        if (dpm.isAdminActive(admin)) {
            finish()
            return
        }

        // 未激活 → 调起系统激活请求（用户需确认）
        try {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "激活设备管理员后，孩子无法直接卸载「先学再看」；取消激活需经过系统确认。"
                )
            }
            // The system shows its confirmation page, and the outcome arrives later in
            // onActivityResult.
            startActivityForResult(intent, REQ_ADMIN)
        } catch (e: Exception) {
            // 无法调起系统激活页时直接退出
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the admin request is logged. The resultCode is recorded as it is, whether the user
        // accepted or cancelled.
        if (requestCode == REQ_ADMIN) {
            // 审计：记录设备管理请求结果
            Db.get(this).logEvent("device", "device admin request result=$resultCode")
        }
        // Finishes for any request code, so the activity never stays on screen after a result.
        finish()
    }
}
