/*
 * Checks that @EnableTsfAuth is kept at runtime and inherited: a subclass that does not declare it
 * still reports it present.
 */
package org.springframework.tsf.auth.annotation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

@EnableTsfAuth
class EnableTsfAuthTest {

    static class Subclass extends EnableTsfAuthTest {
    }

    @Test
    void markerIsKeptAtRuntimeAndInherited() {
        assertTrue(Subclass.class.isAnnotationPresent(EnableTsfAuth.class));
    }
}
