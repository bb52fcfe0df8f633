package com.miroria.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Аннотация, указывающая на то, что помеченный данной аннотацией класс / метод может использоваться напрямую внешними клиентами библиотеки.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PublicApi {
}
