/*
 * Room database over the single RecordEntity table, at schema version 1, with no schema export.
 */
package com.ralvitec.magnifying.jhsjfdj.dao

import androidx.room.Database
import androidx.room.RoomDatabase
import appcore.data.room.room.entity.RecordEntity

@Database(entities = [RecordEntity::class],exportSchema = false, version = 1)
abstract class AppDatabase : RoomDatabase() {

}
