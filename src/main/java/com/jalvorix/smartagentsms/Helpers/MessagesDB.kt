package com.jalvorix.smartagentsms.Helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.widget.Toast

/**
 * One SQLite file holds the personal, other, group and group-message tables, and the context is
 * kept so inserts can show Toasts.
 */
class MessagesDB(private val context: Context):SQLiteOpenHelper(context, DATABASE, null, DATABASE_VERSION)
{
    companion object
    {
        private const val tblPersonalMsg = "personal_messages"
        private const val tblOtherMsg = "other_messages"
        private const val tblGroups = "groups"
        private const val tblGroupMsg = "group_messages"
        private const val DATABASE = "smart_agent_sms.db"
        // Raising this runs onUpgrade, which drops all four tables and recreates them empty, so
        // every stored row is lost.
        private const val DATABASE_VERSION = 1
    }

    // This method creates the tables in the database when the database is created
    override fun onCreate(database: SQLiteDatabase)
    {
        // Create the table for storing personal messages
        database.execSQL("CREATE TABLE $tblPersonalMsg (MessageId INTEGER PRIMARY KEY AUTOINCREMENT, Header TEXT, Content TEXT, Device TEXT, Date DATE DEFAULT CURRENT_TIMESTAMP)")

        // Create the table for storing other messages
        database.execSQL("CREATE TABLE $tblOtherMsg (MessageId INTEGER PRIMARY KEY AUTOINCREMENT, Header TEXT, Content TEXT, Device TEXT, Date DATE DEFAULT CURRENT_TIMESTAMP)")

        // Create the table for storing groups
        database.execSQL("CREATE TABLE $tblGroups (GroupId INTEGER PRIMARY KEY AUTOINCREMENT, GroupName TEXT, GroupContacts TEXT, Date DATE DEFAULT CURRENT_TIMESTAMP)")

        // Create the table for storing group messages
        database.execSQL("CREATE TABLE $tblGroupMsg (MessageId INTEGER PRIMARY KEY AUTOINCREMENT, Contact TEXT, Message TEXT, Date DATE DEFAULT CURRENT_TIMESTAMP)")
    }

    // This method upgrades the tables in the database when the database version changes
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    {
        // Drop the table for storing personal messages
        database.execSQL("DROP TABLE IF EXISTS $tblPersonalMsg")

        // Drop the table for storing other messages
        database.execSQL("DROP TABLE IF EXISTS $tblOtherMsg")

        // Drop the table for storing groups
        database.execSQL("DROP TABLE IF EXISTS $tblGroups")

        // Drop the table for storing group messages
        database.execSQL("DROP TABLE IF EXISTS $tblGroupMsg")

        // Create the tables in the database
        onCreate(database)
    }

    // This method adds a new group to the groups table.
    fun AddGroup(name: String?, contacts: ArrayList<String>)
    {
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put("GroupName", name)
        // The list is stored as its toString text, so ["0711", "0722"] becomes "[0711, 0722]" and
        // readers must parse that bracketed, comma-space form.
        cv.put("GroupContacts", contacts.toString())

        // insert returns the new row id, or -1 when the row could not be written.
        val insertStatus = db.insert(tblGroups, null, cv)

        if (insertStatus == -1L)
        {
            Toast.makeText(context, "Failed to insert the data!", Toast.LENGTH_SHORT).show()
        }
        else
        {
            Toast.makeText(context, "Added Successfully!", Toast.LENGTH_SHORT).show()
        }
    }

    // This method returns a cursor containing all of the groups in the groups table.
    fun ViewGroups(): Cursor
    {
        // This query selects all of the records in the groups table.
        val query = "SELECT * FROM $tblGroups"
        val db = this.readableDatabase

        var cursor: Cursor? = null
        if (db != null)
        {
            cursor = db.rawQuery(query, null)
        }
        return cursor!!
    }

    // This method deletes a group from the groups table.
    fun DeleteGroup(id: String): String
    {
        val db = this.writableDatabase
        // delete returns the number of rows removed, so an id that matches nothing gives 0 and
        // takes the "group_deleted" branch.
        val result = db.delete(tblGroups, "GroupId=?", arrayOf(id))

        return if (result == -1)
        {
            "group_deletion_failed"
        }
        else
        {
            "group_deleted"
        }
    }

    // This method adds a contact and its message to the group messages table.
    fun AddGroupMessages(phone: String?, message: String?)
    {
        val db = this.writableDatabase
        val cv = ContentValues()

        cv.put("Contact", phone)
        cv.put("Message", message)

        // The insert result is not checked, so a failed write passes silently.
        db.insert(tblGroupMsg, null, cv)
    }

    // This method returns a cursor containing all of the records in the group messages table.
    fun ViewGroupMessages(): Cursor
    {
        // This query selects all of the records in the group messages table.
        val query = "SELECT * FROM $tblGroupMsg"
        val db = this.readableDatabase

        var cursor: Cursor? = null
        if (db != null)
        {
            // Execute the query.
            cursor = db.rawQuery(query, null)
        }
        // Return the cursor result set.
        return cursor!!
    }

    // This method deletes a message from the group messages table.
    fun DeleteGroupMessages(group: String): String
    {
        val db = this.writableDatabase
        // The argument is matched against MessageId, so each call removes at most one message row.
        val result = db.delete(tblGroupMsg, "MessageId=?", arrayOf(group))

        return if (result == -1)
        {
            "group_deletion_failed"
        }
        else
        {
            "group_deleted"
        }
    }

    // This method adds a message to the personal messages table.
    fun AddPersonalMessage(id: String?, header: String?, content: String?, device: String?)
    {
        val db = this.writableDatabase
        val personal_messages = ContentValues()
        // The caller's id is used as the key; a null id lets AUTOINCREMENT pick one, and an id
        // that already exists makes the insert fail without notice.
        personal_messages.put("MessageId", id)
        personal_messages.put("Header", header)
        personal_messages.put("Content", content)
        personal_messages.put("Device", device)

        db.insert(tblPersonalMsg, null, personal_messages)
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    fun GetPersonalMessages(): Cursor?
    {
        val db = this.readableDatabase
        var cursor: Cursor? = null

        if (db != null)
        {
            cursor = db.rawQuery("SELECT * FROM $tblPersonalMsg", null)
        }
        return cursor
    }

    // This method deletes a personal message from the database.
    fun DeletePersonalMessage(id: String)
    {
        val database = this.writableDatabase
        database.delete(tblPersonalMsg, "MessageId=?", arrayOf(id))
    }

    /**
     * MessageId is not set here, so AUTOINCREMENT always assigns it.
     */
    fun AddOtherMessage(header: String?, content: String?, device: String?)
    {
        val db = this.writableDatabase
        val other_messages = ContentValues()
        other_messages.put("Header", header)
        other_messages.put("Content", content)
        other_messages.put("Device", device)

        db.insert(tblOtherMsg, null, other_messages)
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    fun GetOtherMessages(): Cursor?
    {
        val db = this.readableDatabase
        var cursor: Cursor? = null

        if (db != null)
        {
            cursor = db.rawQuery("SELECT * FROM $tblOtherMsg", null)
        }
        return cursor
    }

    // This method deletes an other message from the database.
    fun DeleteOtherMessage(id: String)
    {
        val database = this.writableDatabase
        database.delete(tblOtherMsg, "MessageId=?", arrayOf(id))
    }
}
