package org.springframework.tsf.core.config;

import javax.servlet.annotation.WebListener;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestContextListener;

/**
 * As a listener, it binds each servlet request to its handling thread so request-scoped lookups
 * work.
 */
@Configuration
@WebListener
public class ListenerConfiguration extends RequestContextListener {}
