/*
 * Lets Connection.accept hand off the decision for each text message.
 */
package com.renletro.net;

import com.renletro.message.TextMessage;

/**
 * 消息拦截器接口，拦截返回`true`时该消息将会被处理
 *
 */
public interface Interceptor {

    public boolean intercept(Connection connection
            , TextMessage message);
}
