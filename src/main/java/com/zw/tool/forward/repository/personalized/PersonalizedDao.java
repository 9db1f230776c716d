/*
 * MyBatis mapper that reads a personalized settings record by id and updates it.
 */
package com.zw.tool.forward.repository.personalized;

import com.zw.tool.forward.domain.personalized.PersonalizedDO;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PersonalizedDao {
    boolean updatePersonalized(PersonalizedDO personalizedDO);

    PersonalizedDO getPersonalizedById(Long id);
}
