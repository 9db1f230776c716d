/*
 * Starts the Spring Boot application from main and turns on scheduling, so scheduled methods in
 * the context are run.
 */
package com.zw.tool.forward;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class ForwardApplication {

    public static void main(String[] args) {
        SpringApplication.run(ForwardApplication.class, args);
    }

}
