// Stand-in for Fast Android Networking's request priority (see stubs/com/androidnetworking/AndroidNetworking.java).
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
