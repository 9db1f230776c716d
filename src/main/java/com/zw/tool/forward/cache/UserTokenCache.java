/*
 * Keeps one process-wide Caffeine cache that maps usernames to token strings; an entry expires
 * eight hours after its last read or write.
 */
package com.zw.tool.forward.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

public class UserTokenCache {

    public static Cache<String, String> USER_TOKEN_CACHE = Caffeine.newBuilder()
            .initialCapacity(10)
            .expireAfterAccess(8, TimeUnit.HOURS)
            .build();

    public static void putUserToken(String username,String userOauthInfo){
        USER_TOKEN_CACHE.put(username,userOauthInfo);
    }

    public static String getUserToken(String username){
        return USER_TOKEN_CACHE.getIfPresent(username);
    }

    /**
     * Looks up by value, so it scans every cached entry instead of using the username key.
     */
    public static boolean containsToken(String token){
        return USER_TOKEN_CACHE.asMap().containsValue(token);
    }

    public static void removeUser(String username){
        USER_TOKEN_CACHE.invalidate(username);
    }

}
