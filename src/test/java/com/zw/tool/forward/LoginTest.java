/*
 * Checks logging in and the token gate. A token from /login opens a guarded endpoint, while bad
 * credentials, a blank username, a missing token or an unknown token are refused with the status
 * and code shown.
 */
package com.zw.tool.forward;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class LoginTest extends WebTestSupport {

    @Test
    void loginTokenOpensTheApi() throws Exception {
        String token = call(post("/login").param("username", "admin").param("password", "admin123"))
                .path("data").path("token").asText();
        assertThat(token).isNotBlank();
        // Code 1 in the body marks success.
        mvc.perform(get("/destination/statistic").header("token", token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(1));
    }

    @Test
    void loginAndTokenErrors() throws Exception {
        // A wrong password gives HTTP 400 with code 1002.
        mvc.perform(post("/login").param("username", "admin").param("password", "wrong"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(1002));
        // A blank username fails validation with 1001 and a message ending in "!".
        mvc.perform(post("/login").param("username", "").param("password", "x"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(1001))
                .andExpect(jsonPath("$.msg").value("用户名不能为空!"));
        // With no token header, UserTokenFilter refuses with HTTP 401 and code 401; a token never
        // handed out gets 401 too.
        mvc.perform(get("/destination/statistic"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.code").value(401));
        mvc.perform(get("/destination/statistic").header("token", "not-a-token"))
                .andExpect(status().isUnauthorized());
    }
}
