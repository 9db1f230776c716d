/*
 * Holds one stored personalization record, identified by id, whose only setting is the login page
 * title; both fields stay null until set.
 */
package com.zw.tool.forward.domain.personalized;

public class PersonalizedDO {
    private Long id;

    /**
     * 登录页面标题
     */
    private String loginTitle;

    public Long getId() {
        return id;
    }

    public String getLoginTitle() {
        return loginTitle;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setLoginTitle(final String loginTitle) {
        this.loginTitle = loginTitle;
    }
}
