/*
 * Pairs an id with the name that CustomAdapter shows for it.
 */
package com.midazo.tiga8.adapter

class UserModel(val id: String, val name: String)
