/*
 * Binds the other messages to a RecyclerView from three parallel lists, where index i of id,
 * header and message is one row. The settings mode decides which of the delete and select buttons
 * each row shows. Delete removes the row in MessagesDB and reopens ImportMessages, while select
 * opens Settings with the chosen text. Both actions finish the host, so ctx has to be an Activity.
 */
package com.jalvorix.smartagentsms.Import

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import com.jalvorix.smartagentsms.R
import com.jalvorix.smartagentsms.Settings
import com.google.android.material.button.MaterialButton

class MessagesAdapter(var ctx: Context, database: MessagesDB, var id: ArrayList<String>, var header: ArrayList<String>, var message: ArrayList<String>, import_from: String, var settings: String?) : RecyclerView.Adapter<MessagesAdapter.Messages>() {
    var db: MessagesDB = database
    var importFrom: String = import_from

    class Messages(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var header: TextView = itemView.findViewById(R.id.header)
        var message: TextView = itemView.findViewById(R.id.message)
        var delete: MaterialButton = itemView.findViewById(R.id.deleteMessage)
        var select: MaterialButton = itemView.findViewById(R.id.selectMessage)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Messages {
        val customView = LayoutInflater.from(parent.context)
            .inflate(R.layout.messages_layout, parent, false)
        return Messages(customView)
    }

    override fun onBindViewHolder(holder: Messages, position: Int) {
        // These values are captured per bind, so each row's click listeners act on that row's id
        // and text.
        val getId = id[position]
        val getMessage = message[position]
        holder.header.text = header[position]
        holder.message.text = getMessage
        // "delete" shows only the delete button and "select" hides delete; any other value keeps
        // the buttons as the layout inflates them.
        if (settings == "delete") {
            holder.select.visibility = View.GONE
            holder.delete.visibility = View.VISIBLE
        }
        else if (settings == "select") {
            holder.delete.visibility = View.GONE
        }

        //delete messages
        holder.delete.setOnClickListener { _: View? ->
            db.DeleteOtherMessage(getId)
            Toast.makeText(ctx, "Messaged Deleted Successfully!", Toast.LENGTH_SHORT).show()
            // A non-null mode is passed back so the reopened screen keeps the same buttons;
            // otherwise only the import source is passed.
            if (settings != null) {
                ctx.startActivity(Intent(ctx, ImportMessages::class.java).putExtra("import_settings", settings))
            } else {
                ctx.startActivity(Intent(ctx, ImportMessages::class.java).putExtra("import", importFrom))
            }
            (ctx as Activity).finish()
        }

        //open settings with the selected message
        holder.select.setOnClickListener{v: View? ->
            val intent = Intent(ctx, Settings::class.java)
            // The Settings screen receives the import source under "message_of" and the message
            // body under "message", not the header or the id.
            intent.putExtra("message_of", importFrom)
            intent.putExtra("message", getMessage)
            ctx.startActivity(intent)
            (ctx as Activity).finish()
        }
    }

    override fun getItemCount(): Int {
        // The row count comes from id alone, so header and message must be at least as long.
        return id.size
    }
}
