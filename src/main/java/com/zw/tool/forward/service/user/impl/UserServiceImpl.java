/*
 * Logs a user in by loading the account by name, comparing passwords, and storing a fresh random
 * token in UserTokenCache, which UserTokenFilter later checks.
 */
package com.zw.tool.forward.service.user.impl;

import com.zw.tool.forward.cache.UserTokenCache;
import com.zw.tool.forward.domain.user.UserDO;
import com.zw.tool.forward.dto.UserTokenDTO;
import com.zw.tool.forward.exception.PasswordErrorException;
import com.zw.tool.forward.repository.user.UserDao;
import com.zw.tool.forward.service.user.UserService;

import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

    private final UserDao userDao;

    public UserServiceImpl(UserDao userDao) {
        this.userDao = userDao;
    }

    @Override
    public UserTokenDTO userOauth(String username, String password) {
        UserDO user = userDao.getUserInfoByName(username);
        // An unknown name and a wrong password throw the same exception, which LoginTest sees as
        // HTTP 400 with code 1002.
        if (user == null || !Objects.equals(user.getPassword(), password)) {
            throw new PasswordErrorException();
        }
        // A new login replaces the user's previous token.
        String token = UUID.randomUUID().toString().replace("-", "");
        UserTokenCache.putUserToken(username, token);
        return new UserTokenDTO(username, token);
    }
}
