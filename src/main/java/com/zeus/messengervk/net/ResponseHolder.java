/*
 * Groups the response shapes for API calls as nested classes, each extending BaseResponse so it
 * also carries an error. Payloads sit either in an items list, often with a count, or in a
 * response field. GcmIntentService reads ResponseUsers.items first and falls back to response, and
 * takes the first ResponseChat entry for its title and photo.
 */
package com.zeus.messengervk.net;

import com.zeus.messengervk.model.VKAudio;
import com.zeus.messengervk.model.VKChat;
import com.zeus.messengervk.model.VKDocument;
import com.zeus.messengervk.model.VKGroup;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.model.VKPost;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.model.VKVideo;
import com.zeus.messengervk.net.model.BaseResponse;
import com.zeus.messengervk.net.model.Message;
import com.zeus.messengervk.net.model.Messages;

import java.util.List;

public class ResponseHolder {

    public class ResponseAttachment extends BaseResponse{
        public int count;
        /**
         * Raw List, so the element type is not fixed by this class.
         */
        public List items;
    }

    public class ResponseUsers extends BaseResponse {
        public List<VKUser> items;
        public List<VKUser> response;
    }

    public class ResponseChatHistory extends BaseResponse {
        public List<VKMessage> items;
    }

    public class ResponseDialogs extends BaseResponse {
        public List<Message> items;
    }

    public class ResponseChat extends BaseResponse {
        public List<VKChat> response;
    }

    /**
     * Static, unlike most siblings, so it can be created without an enclosing ResponseHolder
     * instance; its payload is one number, not a list.
     */
    public static class ResponseChatNew extends BaseResponse {
        public double response;
    }

    public static class ResponseAudio extends BaseResponse {
        public int count;
        public List<VKAudio> items;
    }

    public class ResponsePhoto extends BaseResponse {
        public int count;
        public List<VKPhoto> items;
    }

    public class ResponseDocument extends BaseResponse {
        public int count;
        public List<VKDocument> items;
    }

    public class ResponseVideo extends BaseResponse {
        public int count;
        public List<VKVideo> items;
    }

    public class ResponseCameraPhoto extends BaseResponse {
        public List<VKPhoto> response;
    }

    /**
     * Carries only the address to upload to.
     */
    public class ResponsePhotoServer extends BaseResponse {
        public String upload_url;
    }

    public class ResponsePhotoServerUpload extends BaseResponse {
        public String server;
        public String photo;
        public String hash;
    }

    public class ResponseGroups extends BaseResponse {
        public List<VKGroup> response;
    }

    public class ResponseLongServerUpdates extends BaseResponse {
        public Messages messages;
    }

    public class ResponseLongServerInfo extends BaseResponse {
        public String key;
        public long ts;
        public String server;
        public long pts;
    }

    /**
     * The whole payload is a single long id.
     */
    public class ResponseMessageId extends BaseResponse {
        public long response;
    }

    /**
     * Carries posts together with the user and group lists returned alongside them.
     */
    public class ResponseWallpost extends BaseResponse {
        public List<VKPost> items;
        public List<VKUser> profiles;
        public List<VKGroup> groups;
    }
}
