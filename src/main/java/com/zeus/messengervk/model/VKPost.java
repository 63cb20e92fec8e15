/*
 * Wall post model read from JSON. Reposts and comments counters are nested static classes, and
 * copy_history holds reposted originals as further VKPost objects, so a repost chain forms a tree
 * of posts.
 */
package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKBase;

import java.util.List;

/**
 * Модель постов
 */
public class VKPost extends VKBase {
    public int to_id;
    public int from_id;
    public long date;
    public String post_type;
    public String text;
    public int reply_post_id;
    public boolean friends_only;
    public static class Reposts {
        public int count;
        public boolean user_reposted;
    }
    public VKLikes likes;
    public static class Comments {
        public int comments_count;
        public boolean can_post_comment;
    }
    public VKGeo geo;
    public List<VKAttachment> attachments;
    /**
     * Same type as the enclosing post, so reposted originals can themselves carry attachments and
     * history.
     */
    public List<VKPost> copy_history;
    public int signer_id;
    public int reply_owner_id;
    public Reposts reposts;
    public Comments comments;

    /**
     * Static, so it needs no existing instance and returns a fresh post.
     */
    public static VKPost parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKPost.class);
    }
}
