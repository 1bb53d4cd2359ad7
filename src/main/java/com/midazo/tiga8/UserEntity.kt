package com.midazo.tiga8

class UserEntity {
    // login_submitter's answer, read with Gson
    class MineUserInfo(val code: String, val data: MineUserData)

    /**
     * Field names match the JSON keys session_id and user_id, which Gson maps by name.
     */
    class MineUserData(val session_id: String, val user_id: String)
}
