/*
 * Lists stored messages as header and text rows, and opens Settings with the chosen message when a
 * row's select button is tapped. The id, header and message lists are read in parallel by adapter
 * position. The settings string decides whether rows can be picked at all.
 */
package com.jalvorix.smartagentsms.Import

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import com.jalvorix.smartagentsms.R
import com.jalvorix.smartagentsms.Settings
import com.google.android.material.button.MaterialButton

class CustomMessagesAdapter(
    var ctx: Context,
    var database: MessagesDB,
    var id: ArrayList<String>,
    var header: ArrayList<String>,
    var message: ArrayList<String>,
    var import_from: String,
    var settings: String): RecyclerView.Adapter<CustomMessagesAdapter.Messages>()
{
    class Messages(itemView: View): RecyclerView.ViewHolder(itemView)
    {
        var header: TextView = itemView.findViewById(R.id.header)
        var message: TextView = itemView.findViewById(R.id.message)
        var select: MaterialButton = itemView.findViewById(R.id.selectMessage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Messages
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.messages_layout, parent, false)

        return Messages(view)
    }

    override fun onBindViewHolder(holder: Messages, position: Int)
    {
        val msg = message[position]

        holder.header.text = header[position]
        holder.message.text = msg

        // In "delete" mode the select button is hidden, so rows cannot be picked.
        if (settings == "delete")
        {
            holder.select.visibility = View.GONE
        }

        // ctx must be an Activity, because the cast before finish() throws otherwise.
        holder.select.setOnClickListener {

            val intent = Intent(ctx, Settings::class.java)
            intent.putExtra("message_of", import_from)
            intent.putExtra("message", msg)

            ctx.startActivity(intent)

            (ctx as Activity).finish()
        }
    }

    /**
     * The count comes from id alone, so header and message need at least as many entries, or
     * binding throws IndexOutOfBoundsException.
     */
    override fun getItemCount(): Int = id.size
}
