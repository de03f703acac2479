/*
 * Holds one chat post, built from a server JSON object, from live chat fields with fixed defaults,
 * or from every value given explicitly. The JSON path hands the nested "Creator" object to User,
 * so a post and its author are parsed together.
 */
package com.prilano.radio.library.model.chat;

import org.json.JSONObject;

public class Post {
    public final int Id;
    public final String Content;
    public final User Creator;
    public final String Type;
    public final String Created;
    public final String LastModified;
    public final int IsComment;
    public final int IsDeleted;
    public final int IsApproved;
    public final int EventId;

    /**
     * Missing keys fall back to org.json defaults: 0 for the ints and an empty string for the
     * texts. Unlike the other keys, the event id is read from the lower-camel key "eventId".
     */
    public Post(JSONObject json) {
        Id = json.optInt("Id");
        Content = json.optString("Content");
        Creator = new User(json.optJSONObject("Creator"));
        Type = json.optString("Type");
        Created = json.optString("Created");
        LastModified = json.optString("LastModified");
        IsComment = json.optInt("IsComment");
        IsDeleted = json.optInt("IsDeleted");
        IsApproved = json.optInt("IsApproved");
        EventId = json.optInt("eventId");
    }

    /**
     * Marks the post as an approved, undeleted text comment with no event and an empty creation
     * time, and stores the given timestamp as LastModified.
     */
    public Post(String userName, String message, String timestamp, int userId, String avatarUrl, int postId) {
        Id = postId;
        Content = message;
        Creator = new User(userId, userName, avatarUrl);
        Type = "TEXT";
        Created = "";
        LastModified = timestamp;
        IsComment = 1;
        IsDeleted = 0;
        IsApproved = 1;
        EventId = 0;
    }

    public Post(int id, String content, User user, String type, String lastModified, int isComment, String created, int isDeleted, int isApproved, int eventId) {
        Id = id;
        Content = content;
        Creator = user;
        Type = type;
        Created = created;
        LastModified = lastModified;
        IsComment = isComment;
        IsDeleted = isDeleted;
        IsApproved = isApproved;
        EventId = eventId;
    }
}
