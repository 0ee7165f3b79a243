/*
 * Writes Android log entries under one shared tag, with each message prefixed by its type in
 * brackets; all three levels stay silent unless EvtaTraPay.isDebug() returns true.
 */
package com.evtatra.paylib.util;

import android.util.Log;

import com.evtatra.paylib.EvtaTraPay;

public class Logger {
    public static void debug(String type, String message){
        if(EvtaTraPay.isDebug()){
            Log.d("EvtaTraPay", "[" + type + "]" + message);
        }
    }

    public static void info(String type, String message){
        if(EvtaTraPay.isDebug()){
            Log.i("EvtaTraPay", "[" + type + "]" + message);
        }
    }

    public static void error(String type, String message){
        if (EvtaTraPay.isDebug()){
            Log.e("EvtaTraPay", "[" + type + "]" + message);
        }
    }
}
