package com.common.android.moregame;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/** The "more_games" config as Gson reads it: each key kept with its JSON value, so it is written back unchanged. */
public class MoreGameBean extends LinkedHashMap<String, JsonElement> {
}
