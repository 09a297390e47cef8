/*
 * Application subclass holding process-wide statics; context is assigned only in onCreate, so it
 * is null until the application has started.
 */
package ru.alvetor.motul;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

import ru.alvetor.motul.model.TeamShop;

public class Motul extends Application {
    public static ArrayList<TeamShop> teamShops;
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
