/*
 * Handles /login, which is excluded from the token interceptor, and returns the UserTokenDTO that
 * UserService produces for the given credentials.
 */
package com.zw.tool.forward.controller;

import com.zw.tool.forward.domain.common.ResultEntity;
import com.zw.tool.forward.dto.UserTokenDTO;
import com.zw.tool.forward.service.user.UserService;

import jakarta.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
@Validated
public class LoginController {


    private final UserService userService;

    public LoginController(UserService userService) {
        this.userService = userService;
    }


    @PostMapping("/login")
    public ResultEntity<UserTokenDTO> login(@NotBlank(message = "用户名不能为空") String username, @NotBlank(message = "密码不能为空") String password) {
        return new ResultEntity<>(userService.userOauth(username, password));
    }

}
