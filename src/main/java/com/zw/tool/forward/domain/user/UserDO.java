/*
 * Holds one login account: its id, username and password.
 */
package com.zw.tool.forward.domain.user;

/**
 * A row of the user table.
 */
public class UserDO {

    private Long id;

    private String username;

    /**
     * UserServiceImpl.userOauth compares it by plain equality with the password sent to /login.
     */
    private String password;

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }
}
