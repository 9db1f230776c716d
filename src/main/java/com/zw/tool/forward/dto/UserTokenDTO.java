package com.zw.tool.forward.dto;

/**
 * What /login answers: the user's name and the token to send in the header "token".
 */
public class UserTokenDTO {

    private String username;

    private String token;

    public UserTokenDTO(final String username, final String token) {
        this.username = username;
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setToken(final String token) {
        this.token = token;
    }
}
