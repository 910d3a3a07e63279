/*
 * Holds process-wide lock flags as volatile fields; isBypassed stays true until wall-clock time
 * reaches bypassUntil.
 */
package com.beldalix.app.core

object LockGate {
    @Volatile var shouldLock = false
    @Volatile var bypassUntil = 0L
    @Volatile var blockSettings = false
    @Volatile var lastUpdate = 0L

    fun isBypassed() = System.currentTimeMillis() < bypassUntil
}
