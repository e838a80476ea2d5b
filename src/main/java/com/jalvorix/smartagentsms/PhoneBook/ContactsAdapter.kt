package com.jalvorix.smartagentsms.PhoneBook

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalvorix.smartagentsms.R
import java.util.Locale

/**
 * request is either "show_data" or a text matched against names. requestItemSelection is
 * "select_all" or "select_none".
 */
class ContactsAdapter(
    private val activity: Activity,
    private var arrayList: ArrayList<ContactsModel>,
    private val numList: ArrayList<String>,
    private val request: String,
    private val requestItemSelection: String
) :
    RecyclerView.Adapter<ContactsAdapter.ContactsHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactsHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.contacts_container, parent, false)
        return ContactsHolder(view)
    }

    override fun onBindViewHolder(holder: ContactsHolder, position: Int) {
        val contact = arrayList[position]

        if (request == "show_data") {
            holder.name?.text = contact.name
            holder.phone?.text = contact.number
        } else {
            // Only the name is lowercased, so request must already be lowercase to match. Example:
            // "ann" matches "Annie" and "Joann".
            if (contact.name.lowercase(Locale.ROOT).startsWith(request) || contact.name.lowercase(Locale.ROOT).endsWith(request)) {
                holder.name?.text = contact.name
                holder.phone?.text = contact.number
            } else {
                // Collapse rows whose name doesn't match the request
                val parms = ViewGroup.LayoutParams(
                    0,
                    0
                )
                // Zero width and height collapse the row instead of removing it, so item positions
                // stay unchanged.
                holder.container?.layoutParams = parms
            }
        }

        // The number this row shows; a rebind sets a new listener, so it stays the row's number.
        val number = holder.phone?.text.toString().trim()

        // Set before the programmatic isChecked changes below, so those changes also reach this
        // listener when the state actually flips. A number already in the list is not added again.
        holder.select?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isChecked){
                if (!numList.contains(number)) numList.add(number)
            } else if(!buttonView.isChecked){
                numList.remove(number)
            }

        }

        // Applied on every bind, so each row scrolled into view is handled again. A recycled box
        // that is checked already does not call the listener, so its new number is added here.
        if (requestItemSelection == "select_all"){
            holder.select?.isChecked = true
            if (holder.select?.isChecked == true && !numList.contains(number)){
                numList.add(number)
            }
        }

        // Each row shows whether its number is picked, so a box checked by the user stays checked
        // when its row comes back into view, and a reused box drops the state of its last row.
        if (requestItemSelection == "select_none"){
            holder.select?.isChecked = numList.contains(number)
            if (holder.select?.isChecked == false){
                numList.remove(number)
            }
        }

    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    class ContactsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = itemView.findViewById(R.id.contacts_name)
        var phone: TextView? = itemView.findViewById(R.id.contacts_phone)
        var select: CheckBox? = itemView.findViewById(R.id.selectContact)
        var container: ConstraintLayout? = itemView.findViewById(R.id.contactsContainer)
        var layout1: LinearLayout? = itemView.findViewById(R.id.l1)
        var layout2: LinearLayout? = itemView.findViewById(R.id.l2)
    }

    /**
     * Replaces only this adapter's reference. The activity's full list is left untouched for later
     * filters.
     */
    fun filterList(filteredlist: ArrayList<ContactsModel>) {
        arrayList = filteredlist
        notifyDataSetChanged()
    }
}
