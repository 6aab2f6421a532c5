package com.norbenor.live.pojos

// A building location of the home screen's list
class Data {
    var locationnamearabic: String? = null
    var locationnameenglish: String? = null
    var lattitude: String? = null
    var longitude: String? = null
}
