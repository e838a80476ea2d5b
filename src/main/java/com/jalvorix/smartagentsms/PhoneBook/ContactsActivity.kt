/*
 * Lets the user pick phone contacts and hands the picked numbers to BulkMessage. onCreate builds a
 * ContactsAdapter over the contact list and phoneNumbers, and getContacts then fills the contact
 * list from the phone provider. The adapter adds and removes numbers in phoneNumbers as row check
 * boxes change, so that list holds the shared selection. Search narrows the rows by name,
 * select-all marks every number, and Done forwards the selection with the starting intent's group
 * name.
 */
package com.jalvorix.smartagentsms.PhoneBook

import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView
import android.widget.Toast
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvorix.smartagentsms.Bulk.BulkMessage
import com.jalvorix.smartagentsms.R
import java.util.Locale

class ContactsActivity : AppCompatActivity () {
    private lateinit var contactsAdapter: ContactsAdapter
    private lateinit var contactsRecycler: RecyclerView
    private var list = ArrayList<ContactsModel>()
    private var phoneNumbers = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)
        supportActionBar?.title = "SELECT CONTACTS"

        contactsRecycler = findViewById(R.id.contactsRecycler)
        list = ArrayList()
        phoneNumbers = ArrayList()
        // The adapter gets the same phoneNumbers object, so checks made in rows appear here. With
        // "select_none", each row shows whether its number is already in the list.
        contactsAdapter = ContactsAdapter(this, list, phoneNumbers, "show_data", "select_none")
        contactsRecycler.adapter = contactsAdapter
        contactsRecycler.hasFixedSize()

        // Fills the list object the adapter already holds, so the adapter does not need to be
        // handed a new list.
        getContacts()
    }

    private fun getContacts() {
        val uri = Phone.CONTENT_URI

        try {
            // A null projection returns every column. The not-null assertion throws on a null
            // cursor, and the catch below logs the error, so no contacts are added.
            val phones = contentResolver.query(uri, null, null, null, null)!!
            if (phones.count != 0) {
                while (phones.moveToNext()) {
                    val name =  phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME))
                    val contact = phones.getString(phones.getColumnIndex(Phone.NUMBER))
                    val contactModel = ContactsModel(name, contact)
                    list.add(contactModel)

                }
            }
            phones.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Matches a substring of names only, ignoring case in the default locale: "an" keeps "Ana" and
     * "Dan". An empty query matches every name and restores the full list. A query that matches
     * nothing shows a toast and leaves the previous rows shown.
     */
    private fun filter(text: String) {
        val filteredlist = ArrayList<ContactsModel>()
        for (item in list) {
            if (item.name.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault()))) {
                filteredlist.add(item)
            }
        }
        if (filteredlist.isEmpty()) {
            Toast.makeText(this, "No Data Found..", Toast.LENGTH_SHORT).show()
        } else {
            contactsAdapter.filterList(filteredlist)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)

        val searchItem: MenuItem? = menu?.findItem(R.id.actionSearch)
        val searchView = searchItem?.actionView as SearchView?
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Runs on every keystroke. Returning false leaves the event to the default handling.
            override fun onQueryTextChange(newText: String): Boolean {
                filter(newText)
                return false
            }

        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.done -> {
                val extras = intent.extras
                // Done acts only when the starting intent carried extras, and it expects a String
                // group_name among them.
                if (extras != null) {
                    val value = extras["group_name"] as String
                    val i: Intent = Intent(this, BulkMessage::class.java)
                    i.putExtra("group_name", value)
                    // Sent as a serializable list of the trimmed numbers picked so far.
                    i.putExtra("contacts", phoneNumbers)
                    startActivity(i)
                    finish()
                }
            }

            // Every listed number is selected, once, whether or not its row is ever shown. A fresh
            // adapter over the full list replaces any filtered view, and rebinding checks each
            // shown row.
            R.id.selectAll -> {
                list.forEach { if (!phoneNumbers.contains(it.number.trim())) phoneNumbers.add(it.number.trim()) }
                contactsAdapter = ContactsAdapter(this, list, phoneNumbers, "show_data", "select_all")
                contactsRecycler.adapter = contactsAdapter
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back opens BulkMessage with no extras, so the selection is not passed on.
        startActivity(Intent(this, BulkMessage::class.java))
        finish()
        super.onBackPressed()
    }
}
