package com.fendator.capacitor.app.migration

import java.io.File
import java.util.Date

/**
 * Checks the migration status of session cookies and Local Storage remainders to the Capacitor App.
 */
class FileBasedTriggerMigrationChecker(
    private val dataDirPath: String,
    private val filesDir: File
) : TriggerMigrationChecker {
    val migrationMarkerFile: File
        get() = File(filesDir.absolutePath + "/" + FILE_MIGRATION_DONE)

    val oldMigrationMarkerFile: File
        get() = File("$dataDirPath/$FILE_MIGRATION_DONE_OLD")

    companion object {
        const val FILE_MIGRATION_DONE = "capacitor_session_migration_done"
        const val FILE_MIGRATION_DONE_OLD = "sb_storagemigration_capacitor"
    }

    /**
     * Checks if the migration to the Capacitor App is needed by checking for the existence of the marker files.
     * If only the old marker file exists, it creates the new marker file one time and returns false.
     * @return true if migration is needed, false otherwise
     */
    override fun isTriggerToCapacitorUpdate(): Boolean =
        when {
            // If there is the current migration marker file, don't migrate
            migrationMarkerFile.exists() -> false
            // If there is the old migration marker file, just create the current marker
            oldMigrationMarkerFile.exists() -> {
                markTriggerMigrationDone()
                false
            }
            else -> true
        }

    /**
     * The file's content is only the current time; callers of isTriggerToCapacitorUpdate check
     * existence alone.
     */
    override fun markTriggerMigrationDone() {
        migrationMarkerFile.writeText(Date().toString())
    }
}
