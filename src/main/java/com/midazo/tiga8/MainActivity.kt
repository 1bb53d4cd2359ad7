package com.midazo.tiga8

import androidx.appcompat.app.AppCompatActivity

// Where a registered user lands; RegisterActivity hands it userid, sessid, keys, httpUri, newtab and created
class MainActivity : AppCompatActivity()
