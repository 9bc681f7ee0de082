package com.fendator.capacitor.app.migration

/**
 * Decides whether the migration runs on the trigger path, apart from the version and hostname
 * checks.
 */
internal interface TriggerMigrationChecker {
    /**
     * Indicates if a migration after the update to the Capacitor app is triggered.
     */
    fun isTriggerToCapacitorUpdate(): Boolean

    /**
     * Is called after the migration was completed to disable it to run again.
     */
    fun markTriggerMigrationDone()
}
