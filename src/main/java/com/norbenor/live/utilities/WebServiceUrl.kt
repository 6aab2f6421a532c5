/*
 * Each endpoint is SERVER plus a path, built once when the object is first used. A later change to
 * the live.server property therefore does not change these URLs. athuorization is the header
 * prefix put before a stored access token. receiverName holds the same text as ReceiverName.
 */
package com.norbenor.live.utilities

import android.os.Environment
import java.io.File

object WebServiceUrl {

    // Server address: a setting (system property "live.server"); the default is the server on this machine
    val SERVER: String = System.getProperty("live.server", "http://127.0.0.1:8088/")!!

    val LOGIN = SERVER + "token"
    val AUTHORIZE_DEVICE = SERVER + "api/Account/AuthorizeDevice"
    val PERSONAL_DETAILS = SERVER + "api/Account/PersonalDetails"
    val USER_DETAILS = SERVER + "api/Account/UserDetails"
    val LOGOUT = SERVER + "api/Account/Logout"
    val CHANGE_PASSWORD = SERVER + "api/Account/ChangePassword"
    val FORGOT_PASSWORD = SERVER + "api/Account/ForgotPassword"
    val SEND_VERIFICATION_CODE = SERVER + "api/Account/SendVerificationCode"
    val VERIFY_NUMBER = SERVER + "api/Account/VerifyNumber"
    val CHECK_USER = SERVER + "api/Account/CheckUser"
    val REGISTER_USER = SERVER + "api/Account/Register"
    val SAVE_PERSONAL_DETAILS = SERVER + "api/Account/SavePersonalDetails"
    val GET_AGREEMENT = SERVER + "api/Lookup/Agreement"
    val GET_NATIONALITY = SERVER + "api/Lookup/Nationalities"
    val GET_EMIRATES = SERVER + "api/Lookup/Emirates"
    val GET_CARD = SERVER + "api/Lookup/IdCardTypes"
    /**
     * URLs ending in "/" expect an id appended, for example GET_AREAS + "3" gives
     * ".../api/Lookup/Areas/3".
     */
    val GET_AREAS = SERVER + "api/Lookup/Areas/"
    val GET_SECURITY_QUES = SERVER + "api/Lookup/SecurityQuestions"
    val GET_BUILDING = SERVER + "api/Lookup/Buildings"
    val GET_HOTLINE_SUBMITTED = SERVER + "api/Grievance/Submitted"
    val GET_HOTLINE_SUBMITTED_Details = SERVER + "api/Grievance/Details/"
    val GET_FILE_Details = SERVER + "api/Grievance/File/"
    val SUBMIT_GRIEVANCE = SERVER + "api/Grievance/Submit"
    val SUBMIT_COMMENT = SERVER + "api/Grievance/Comment"

    const val athuorization = "Bearer "

    // Broadcast action of the hotline search
    const val ReceiverName = "com.norbenor.live.HOTLINE_SEARCH"
    const val receiverName = ReceiverName

    /**
     * Only path strings are built here; no folder is created.
     */
    val uploadImagePath: String = Environment.getExternalStorageDirectory().toString() + File.separator + ".SM"
    val android11Path: String =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + File.separator + ".SM"
}
