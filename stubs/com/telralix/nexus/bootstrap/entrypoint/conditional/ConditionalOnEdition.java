// Stand-in for the host's API: an edition condition; every use passes for every edition here.
package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ConditionalOnEdition
{
  String[] value() default {};

  boolean cloud() default false;

  boolean community() default false;

  boolean pro() default false;
}
