/*
 * Reads and edits the login page title through PersonalizedService. Reading is excluded from the
 * token interceptor so the title can be shown before login, while editing requires a token.
 */
package com.zw.tool.forward.controller;

import com.zw.tool.forward.domain.common.ResultEntity;
import com.zw.tool.forward.service.personalized.PersonalizedService;

import jakarta.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/personalized/")
@Validated
public class PersonalizedController {

    private final PersonalizedService personalizedService;

    public PersonalizedController(PersonalizedService personalizedService) {
        this.personalizedService = personalizedService;
    }


    @GetMapping("/login/title")
    public ResultEntity<String> getLoginTitle() {
        return new ResultEntity<>(personalizedService.getTitle());
    }


    @PutMapping("/login/title/edit")
    public ResultEntity<String> editLoginTitle(@NotBlank(message = "首页标题不能为空") String title) {
        personalizedService.updateTitle(title);
        // Returns an empty ResultEntity because there is no value to report after the update.
        return new ResultEntity<>();
    }
}
