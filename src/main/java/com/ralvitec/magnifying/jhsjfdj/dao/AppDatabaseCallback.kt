/*
 * A Room database callback whose onCreate only calls the base implementation.
 */
package com.ralvitec.magnifying.jhsjfdj.dao

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

class AppDatabaseCallback : RoomDatabase.Callback() {
    override fun onCreate(db: SupportSQLiteDatabase) {
        super.onCreate(db)
    }
}
