package com.common.android.beans;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/** The "main_app_urls" config as Gson reads it: each key kept with its JSON value, so it is written back unchanged. */
public class MainAppUrls extends LinkedHashMap<String, JsonElement> {
}
