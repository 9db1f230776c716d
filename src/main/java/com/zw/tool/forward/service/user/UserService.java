package com.zw.tool.forward.service.user;

import com.zw.tool.forward.dto.UserTokenDTO;

public interface UserService {

    /**
     * Checks the name and password and hands out a new token for the user.
     *
     * @throws com.zw.tool.forward.exception.PasswordErrorException for an unknown user or another
     *                                                              password
     */
    UserTokenDTO userOauth(String username, String password);
}
