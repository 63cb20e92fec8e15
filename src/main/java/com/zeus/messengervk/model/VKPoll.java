/*
 * Poll model read from JSON, with its answers held as nested Answer objects.
 */
package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKFileBase;

import java.util.List;

import org.json.JSONException;

/**
 * Модель опроса
 */
public class VKPoll extends VKFileBase {
    public String question;
    /**
     * Total votes for the poll; each Answer carries its own count.
     */
    public int votes;
    public int answer_id;
    public List<Answer> answers;
    public long created;

    public VKPoll(String obj) throws JSONException {
        // parse returns a new instance, so this one is filled in place instead.
        BooleanAsIntAdapter.fill(this, obj);
    }

    public VKPoll() {
    }

    /**
     * One answer option with its own id, text, vote count and rate; Gson fills it through the
     * answers list.
     */
    public static final class Answer {
        public int id;
        public String text;
        public int votes;
        public double rate;
    }

    public VKPoll parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKPoll.class);
    }
}
