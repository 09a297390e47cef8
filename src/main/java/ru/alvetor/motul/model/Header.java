package ru.alvetor.motul.model;

/**
 * Shares its simple name with retrofit2.http.Header, which the API interface imports instead.
 */
public class Header {

    // Пустой класс-заглушка, данных не хранит.

}
