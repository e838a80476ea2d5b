/*
 * Shows one row per stored group in a RecyclerView, taking each row's name, contacts text and
 * database id from three lists that share the same index. Ticking a row's checkbox adds that row's
 * contacts text to the shared groupContacts list and shows its delete button, and clearing the box
 * undoes both. Deleting calls db.DeleteGroup with the row's id. A "group_deleted" result restarts
 * the hosting screen so the list is rebuilt.
 */
package com.jalvorix.smartagentsms.PhoneBook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.jalvorix.smartagentsms.Analyzer
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import com.jalvorix.smartagentsms.R

/**
 * id, groups and contacts must be at least as long as each other for every position: the row count
 * comes from id, and binding indexes groups and contacts at that same position. groupContacts is
 * held by reference, so the caller's list object sees every selection change.
 */
class GroupsAdapter(
  private val db: MessagesDB,
private var context: Context,
private var id: ArrayList<String>?,
private var groups: ArrayList<String>?,
private var contacts: ArrayList<String>?,
private var groupContacts: ArrayList<String>?
): RecyclerView.Adapter<GroupsAdapter.GroupsHolder>() {
    private var analyzer: Analyzer? = null
    /**
     * Swaps all five data references except db; it calls no notify method, so rows already on
     * screen keep their old text until they are bound again.
     */
    fun ContactsAdapter(context: Context, id: ArrayList<String>?, groups: ArrayList<String>?, contacts: ArrayList<String>?, groupContacts: ArrayList<String>?
    ) {
        this.context = context
        this.id = id
        this.groups = groups
        this.contacts = contacts
        this.groupContacts = groupContacts
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupsAdapter.GroupsHolder {
        // attachToRoot is false because RecyclerView attaches the inflated row itself.
        return GroupsHolder(LayoutInflater.from(parent.context).inflate(R.layout.groups_layout, parent, false))
    }
    /**
     * Looks up each child view once per inflated row; rebinding reuses these references.
     */
    inner class GroupsHolder(v: View) : RecyclerView.ViewHolder(v) {
        var optionsContainer: LinearLayout
        var deleteGroup: ImageButton
        var createdGroupName:TextView
        var createdGroupContacts:TextView

        var selectGroup: CheckBox
        init {
            optionsContainer = v.findViewById(R.id.optionsContainer)
            createdGroupName = v.findViewById(R.id.createdGroupName)
            createdGroupContacts= v.findViewById(R.id.createdGroupContacts)
            selectGroup = v.findViewById(R.id.selectGroup)
            deleteGroup = v.findViewById(R.id.deleteGroup)
        }
    }
    override fun onBindViewHolder(holder: GroupsAdapter.GroupsHolder, position: Int) {
        analyzer = Analyzer(context)
         holder.createdGroupName.text = groups!![position]
         holder.createdGroupContacts.text = contacts!![position]

        // A reused row shows whether this row's group is selected, not the last row's state.
        holder.selectGroup.setOnCheckedChangeListener(null)
        // Matching compares strings, so two groups with identical contacts text (say both "Ann,
        // Bob") show as checked once either one is selected.
        holder.selectGroup.isChecked = groupContacts?.contains(contacts!![position]) == true
        holder.deleteGroup.visibility = if (holder.selectGroup.isChecked) View.VISIBLE else View.GONE

        holder.selectGroup.setOnCheckedChangeListener{buttonView, isChecked ->
             if(buttonView.isChecked){
                 // Each check appends this row's contacts text to the shared groupContacts list,
                 // and clearing the box takes it out again.
                 groupContacts?.add(holder.createdGroupContacts.text.toString())
                 Toast.makeText(context, holder.createdGroupContacts.text.toString(), Toast.LENGTH_SHORT).show()
                 holder.deleteGroup.visibility = View.VISIBLE
             } else {
                 groupContacts?.remove(holder.createdGroupContacts.text.toString())
                 holder.deleteGroup.visibility = View.GONE
             }
        }

        holder.deleteGroup.setOnClickListener {
            // position is captured when the row is bound. Any result other than "group_deleted"
            // does nothing visible.
            val deletedRow:String = db.DeleteGroup(id!![position])
            if(deletedRow == "group_deleted"){
                Toast.makeText(context, "Group has been deleted!", Toast.LENGTH_SHORT).show()
                // Starts a new instance of the context's own class so the list is rebuilt from the
                // database, and finishes this one. FLAG_ACTIVITY_NEW_TASK lets this work from a
                // non-Activity context.
                context.startActivity(Intent(context, context.javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                (context as? Activity)?.finish()
            }
        }


    }
    override fun getItemCount(): Int {
        // The row count comes from id alone; a null id throws here.
        return id!!.size
    }
}
