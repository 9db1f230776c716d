/*
 * MyBatis mapper that fetches a user by name and updates a user record.
 */
package com.zw.tool.forward.repository.user;

import com.zw.tool.forward.domain.user.UserDO;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface UserDao {
    void updateUser(UserDO user);

    UserDO getUserInfoByName(String username);
}
