/*
 * Shows call-log entries in a RecyclerView as cards, one for each CallLogModel in the adapter's
 * list. onCreateViewHolder inflates the card layout, and ContactsHolder looks up its views.
 * onBindViewHolder fills those views for each position: it hides an entry whose type is null, and
 * otherwise picks the icon and colors from the call type. getItemCount ties the row count to the
 * list size.
 */
package com.jalvorix.smartagentsms.PhoneBook

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvorix.smartagentsms.R
import com.jalvorix.smartagentsms.models.CallLogModel
import com.google.android.material.card.MaterialCardView

class CallLogAdapter(
    private var ctx: Context,
    private var arrayList: ArrayList<CallLogModel>
) :
    RecyclerView.Adapter<CallLogAdapter.ContactsHolder>() {

    /**
     * This is a plain member function, not a second constructor. Calling it on an existing adapter
     * swaps the context and list that later binds and getItemCount read.
     */
    fun CallLogAdapter(ctx: Context, arrayList: ArrayList<CallLogModel>, requestItemSelection: String) {
        this.ctx = ctx
        this.arrayList = arrayList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactsHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.calls_container, parent, false)
        return ContactsHolder(view)
    }

    override fun onBindViewHolder(holder: ContactsHolder, position: Int) {
        val callLog = arrayList[position]

        // True whenever type is non-null, so only a null type hides the card; any other shows it
        // again, as a reused holder may have hidden it.
        if (!callLog.type.equals(null)){
            holder.logView.visibility = View.VISIBLE
            holder.callType.text = callLog.type
            holder.callerName.text = callLog.name

            // This compares with the four-letter text "null", not with a null value. A name equal
            // to that text is shown as "Unknown", and any other name, empty included, is shown as
            // it is.
            if (callLog.name != "null"){
                holder.callerName.text = callLog.name
            } else {
                holder.callerName.text = "Unknown"
            }

            // Only the three listed types set the icon and colors. Any other type keeps whatever
            // icon and colors the recycled holder had from its previous row.
            when(callLog.type){
                "MISSED" -> {
                    // Each branch takes the icon tint and the type label color from the same color
                    // resource, so the icon and the label match.
                    holder.callState.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_baseline_phone_missed_24))
                    holder.callState.imageTintList = ctx.resources.getColorStateList(R.color.component_royal2)
                    holder.callType.setTextColor(ctx.resources.getColor(R.color.component_royal2))
                }

                "OUTGOING" -> {
                    holder.callState.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_baseline_phone_forwarded_24))
                    holder.callState.imageTintList = ctx.resources.getColorStateList(R.color.component_royal3)
                    holder.callType.setTextColor(ctx.resources.getColor(R.color.component_royal3))
                }

                "INCOMING" -> {
                    holder.callState.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_baseline_phone_callback_24))
                    holder.callState.imageTintList = ctx.resources.getColorStateList(R.color.component_royal1)
                    holder.callType.setTextColor(ctx.resources.getColor(R.color.component_royal1))
                }
            }

            // The number and duration are shown as stored, with no formatting.
            holder.callerContact.text = callLog.contact
            holder.callDuration.text = callLog.duration
        } else {
            holder.logView.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * Holds the card's views, found once for each inflated layout, so a bind only sets values.
     */
    class ContactsHolder(view: View) : RecyclerView.ViewHolder(view) {
        var logView: MaterialCardView = view.findViewById(R.id.call_log_view)
        var callerName: TextView = view.findViewById(R.id.call_log_name)
        var callerContact: TextView = view.findViewById(R.id.call_log_contact)
        var callType: TextView = view.findViewById(R.id.call_log_type)
        var callDuration: TextView = view.findViewById(R.id.call_log_duration)
        var callState: ImageView = view.findViewById(R.id.call_log_type_icon)
    }
}
