/*
 * Application subclass that adds nothing to startup and holds one public string, myVariable, with
 * a getter and a setter.
 */
package com.teltavio.calendar;

import android.app.Application;

public class MainApp extends Application {
    public String myVariable;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public String getMyVariable() {
        return myVariable;
    }

    public void setMyVariable(String variable) {
        myVariable = variable;
    }
}
