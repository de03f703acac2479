/*
 * Builds a chat room from a JSON object, reading its scalar fields with org.json's defaulting
 * getters and turning each entry of its "Posts" array into a Post.
 */
package com.prilano.radio.library.model.chat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom {
    public final int Id;
    public final String Title;
    public final String Key;
    public final String Description;
    public final ArrayList<Post> Posts;

    public ChatRoom(JSONObject json) {
        Id = json.optInt("Id");
        Title = json.optString("Title");
        Key = json.optString("Key");
        Description = json.optString("Description");

        Posts = new ArrayList<Post>();
        JSONArray postsJson = json.optJSONArray("Posts");
        try {
            // A room without a "Posts" array simply has no posts
            if (postsJson != null) {
                // Each entry must be an object: getJSONObject throws on anything else, the catch
                // below then ends the loop, and the posts already added stay, so entries [object,
                // number, object] yield one post.
                for (int idx = 0; idx < postsJson.length(); idx++) {
                    Posts.add(new Post(postsJson.getJSONObject(idx)));
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }
}
