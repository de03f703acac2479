/*
 * Holds a chat author's id, name and avatar, taken either from a JSON object, where missing keys
 * become 0 or an empty string, or from given values.
 */
package com.prilano.radio.library.model.chat;

import org.json.JSONObject;

public class User {
    public final int Id;
    public final String Name;
    public final String Avatar;

    public User(JSONObject json) {
        Id = json.optInt("Id");
        Name = json.optString("Name");
        Avatar = json.optString("Avatar");
    }

    public User(int userId, String userName, String url) {
        Id = userId;
        Name = userName;
        Avatar = url;
    }
}
