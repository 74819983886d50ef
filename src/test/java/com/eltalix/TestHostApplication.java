package com.eltalix;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * The host's part in tests: a bare Spring Boot application; the engine comes from its
 * auto-configuration alone.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestHostApplication {
}
