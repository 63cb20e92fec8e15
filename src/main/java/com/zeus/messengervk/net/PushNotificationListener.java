package com.zeus.messengervk.net;

/**
 * For chat messages GcmIntentService passes the chat number plus 2000000000 as uid.
 */
public interface PushNotificationListener {

    /**
     * Метод будет вызван когда обрабатываются новые пуш-уведомления. Если возвращаемое значение true —
     * тогда оно не будет добавлено в нотификейшн бар, если false —
     * стандартное push уведомление будет добавлено в шторку нотификейшн бара
     *
     * @return boolean
     */

    boolean onNewMessageReceived(long msg_id, long uid);
}
