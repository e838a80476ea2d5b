package com.jalvorix.smartagentsms.PhoneBook

/**
 * One phone number of the phone book with its contact's name.
 */
class ContactsModel(var name: String, var number: String)
