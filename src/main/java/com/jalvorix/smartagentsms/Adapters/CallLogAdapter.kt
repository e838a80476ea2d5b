/*
 * Shows a list of CallLogModel entries as cards in a RecyclerView, with one card for each list
 * position. onCreateViewHolder inflates the call_logs layout, and CallsHolder looks up the card's
 * views once. onBindViewHolder then fills those views from the entry at the bound position and
 * picks the icon and colour from the entry's type string. Tapping the card or its dialler icon
 * opens the phone dialer with that entry's contact number.
 */
package com.jalvorix.smartagentsms.Adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalvorix.smartagentsms.R
import com.jalvorix.smartagentsms.models.CallLogModel
import com.google.android.material.card.MaterialCardView

/**
 * ctx supplies the drawables and colours and starts the dial activity. model is read by index on
 * every bind, and its size sets the item count.
 */
class CallLogAdapter(var ctx: Context, var model: ArrayList<CallLogModel>) : RecyclerView.Adapter<CallLogAdapter.CallsHolder>() {
    /**
     * Holds the views of one card. They are looked up once, when the holder is created, so binding
     * a recycled holder only sets values on them.
     */
    class CallsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var callLogView: MaterialCardView = itemView.findViewById<MaterialCardView>(R.id.call_log_view)
        var name: TextView = itemView.findViewById<TextView>(R.id.call_log_name)
        var contact: TextView = itemView.findViewById<TextView>(R.id.call_log_contact)
        var duration: TextView = itemView.findViewById<TextView>(R.id.call_log_duration)
        var type: TextView = itemView.findViewById<TextView>(R.id.call_log_type)
        var callType: ImageView = itemView.findViewById<ImageView>(R.id.call_log_type_icon)
        var dialler: ImageView = itemView.findViewById<ImageView>(R.id.call_log_dialler_icon)


    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallsHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.call_logs, parent, false)
        return CallsHolder(view)
    }

    override fun onBindViewHolder(holder: CallsHolder, position: Int) {

        // An entry with a null type has its card hidden instead of filled in; any other shows its
        // card again, as a reused holder may have hidden it.
        if (model[position].type != null) {
            holder.callLogView.visibility = View.VISIBLE
            // A null name is shown as "Unknown" instead of an empty label.
            if (model[position].name != null) {
                holder.name.text = model[position].name
            } else {
                holder.name.text = "Unknown"
            }

            holder.contact.text = model[position].contact
            holder.duration.text = model[position].duration
            when(model[position].type){
                "INCOMING" -> {
                    holder.callType.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_baseline_phone_callback_24))
                    holder.callType.imageTintList = ctx.resources.getColorStateList(R.color.component_royal1)
                    holder.type.setTextColor(ctx.resources.getColor(R.color.component_royal1))


                }
                "OUTGOING"->{
                    holder.callType.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_baseline_phone_forwarded_24))
                    holder.callType.imageTintList = ctx.resources.getColorStateList(R.color.component_royal3)
                    holder.type.setTextColor(ctx.resources.getColor(R.color.component_royal3))

                }
                "MISSED"->{
                    holder.callType.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_baseline_phone_missed_24))
                    holder.callType.imageTintList = ctx.resources.getColorStateList(R.color.component_royal2)
                    holder.type.setTextColor(ctx.resources.getColor(R.color.component_royal2))

                }
            }
            holder.type.text = model[position].type
        } else {
            holder.callLogView.visibility = View.GONE
        }

        // Listeners are attached even to hidden cards. Each one reads model[position] at tap time,
        // using the position captured at bind time. ACTION_DIAL only fills in the dialer and does
        // not place the call.
        holder.callLogView.setOnClickListener {
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:" + model[position].contact)
            ctx.startActivity(callIntent)
        }

        // Does the same as the card click, so the icon and the card open the same number.
        holder.dialler.setOnClickListener {
            Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:" + model[position].contact)
                ctx.startActivity(this)
            }
        }

    }

    /**
     * Counts every entry, hidden ones included, so a hidden entry still takes up its position.
     */
    override fun getItemCount(): Int {
        return model.size
    }
}
