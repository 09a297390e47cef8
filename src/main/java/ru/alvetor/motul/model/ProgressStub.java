package ru.alvetor.motul.model;

/**
 * Has no fields, so instances differ only by their type.
 */
public class ProgressStub {

    // Пустой класс-заглушка, данных не хранит.

}
