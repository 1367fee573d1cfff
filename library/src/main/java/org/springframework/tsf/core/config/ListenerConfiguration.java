package org.springframework.tsf.core.config;

import javax.servlet.annotation.WebListener;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestContextListener;

/**
 * As a listener, it binds each servlet request to its handling thread so request-scoped lookups
 * work. Ahead of Spring MVC's auto-configuration, which then adds no RequestContextFilter that would
 * unbind them before the outer filters finish.
 */
@Configuration
@AutoConfigureBefore(name = "org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration")
@WebListener
public class ListenerConfiguration extends RequestContextListener {}
