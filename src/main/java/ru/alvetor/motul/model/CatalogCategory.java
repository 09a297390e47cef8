package ru.alvetor.motul.model;

/**
 * One catalog category: the key asks for its products, the name titles its tab.
 */
public class CatalogCategory {

    private String key;

    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
