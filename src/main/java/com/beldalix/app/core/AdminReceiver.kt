package com.beldalix.app.core

import android.app.admin.DeviceAdminReceiver

/** 设备管理员回调（空壳，靠抽象类默认实现即可生效） */
class AdminReceiver : DeviceAdminReceiver()
