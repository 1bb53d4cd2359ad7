/*
 * Spinner rows hold only the names, copied when the adapter is built, so a chosen position must
 * index back into the caller's UserModel list to find the id.
 */
package com.midazo.tiga8.adapter

import android.content.Context
import android.widget.ArrayAdapter

// Shows each model's name in a Spinner
class CustomAdapter(context: Context, list: ArrayList<UserModel>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list.map { it.name }) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
