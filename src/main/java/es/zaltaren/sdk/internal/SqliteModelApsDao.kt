/*
 * Keeps, per building, the ids of its model's access points of each type, and answers how many of
 * a set of observed ids each building knows. Writes replace a building's set inside one
 * transaction, and reads group the matches per building.
 */
package es.zaltaren.sdk.internal

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * [ModelApsDao] on a local SQLite table model_aps(building_id, type, ap_id).
 */
class SqliteModelApsDao(context: Context) :
    SQLiteOpenHelper(context, "zaltaren_model_aps.db", null, 1), ModelApsDao {

    override fun onCreate(db: SQLiteDatabase) {
        // There is no key, so repeated rows can exist, which is why findMatches counts distinct
        // ids.
        db.execSQL("CREATE TABLE model_aps (building_id TEXT NOT NULL, type TEXT NOT NULL, ap_id INTEGER NOT NULL)")
        // Serves the type and ap_id filter of findMatches.
        db.execSQL("CREATE INDEX model_aps_ap ON model_aps (type, ap_id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    override fun findMatches(buildingIds: List<String>, ids: List<Long>, type: String): List<BuildingMatches> {
        // An empty IN () list is not valid SQL, so empty input returns no matches.
        if (buildingIds.isEmpty() || ids.isEmpty()) return emptyList()
        fun marks(n: Int) = List(n) { "?" }.joinToString(",")
        // For example, 2 buildings and 3 ids give "IN (?,?)" and "IN (?,?,?)". A building with no
        // matching id has no group and is absent from the result.
        val sql = "SELECT building_id, COUNT(DISTINCT ap_id) FROM model_aps WHERE type = ? AND building_id IN (" +
                marks(buildingIds.size) + ") AND ap_id IN (" + marks(ids.size) + ") GROUP BY building_id"
        // The order must follow the placeholders: type first, then the buildings, then the ids as
        // text.
        val args = arrayOf(type) + buildingIds + ids.map { it.toString() }
        val matches = ArrayList<BuildingMatches>()
        readableDatabase.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) matches.add(BuildingMatches(c.getString(0), c.getInt(1)))
        }
        return matches
    }

    override fun insertAll(aps: List<ModelAp>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Clears each building in the list before inserting, so its set is replaced. Buildings
            // not in the list keep their rows, and an empty list changes nothing.
            for (buildingId in aps.map { it.buildingId }.toSet()) {
                db.delete("model_aps", "building_id = ?", arrayOf(buildingId))
            }
            for (ap in aps) {
                val values = ContentValues()
                values.put("building_id", ap.buildingId)
                values.put("type", ap.type)
                values.put("ap_id", ap.id)
                db.insert("model_aps", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
