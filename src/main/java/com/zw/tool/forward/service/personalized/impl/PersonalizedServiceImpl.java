/*
 * Keeps the login title in the personalized record with id 1. Reads fall back to a fixed default
 * title when that record is missing or its title is blank.
 */
package com.zw.tool.forward.service.personalized.impl;

import com.zw.tool.forward.domain.personalized.PersonalizedDO;
import com.zw.tool.forward.repository.personalized.PersonalizedDao;
import com.zw.tool.forward.service.personalized.PersonalizedService;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 个性化服务实现类
 */
@Service
public class PersonalizedServiceImpl implements PersonalizedService {

    private final PersonalizedDao personalizedDao;
    private static final String DEFAULT_TITLE = "车联网转发工具";

    public PersonalizedServiceImpl(PersonalizedDao personalizedDao) {
        this.personalizedDao = personalizedDao;
    }

    @Override
    public String getTitle() {
        PersonalizedDO personalizedDO = personalizedDao.getPersonalizedById(1L);
        if (Objects.isNull(personalizedDO)) {
            return DEFAULT_TITLE;
        }
        // updateTitle does not reject a blank title, and a blank stored title is read back as the
        // default.
        return StringUtils.isBlank(personalizedDO.getLoginTitle()) ? DEFAULT_TITLE : personalizedDO.getLoginTitle();
    }

    @Override
    public void updateTitle(String newTitle) {
        // A fresh object holding only id 1 and the new title is handed to updatePersonalized. Its
        // other fields keep their default values.
        PersonalizedDO personalizedDO = new PersonalizedDO();
        personalizedDO.setId(1L);
        personalizedDO.setLoginTitle(newTitle);
        personalizedDao.updatePersonalized(personalizedDO);
    }
}
