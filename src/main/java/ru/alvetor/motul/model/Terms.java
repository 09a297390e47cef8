/*
 * Holds one promo with an id, a name and date strings, plus a product list with name, volume and
 * points. The boxed Integer fields can be null.
 */
package ru.alvetor.motul.model;

import java.util.List;

public class Terms {

    public Promo promo;
    public List<Product> products;

    public class Promo {
        public Integer id;
        public String name;
        public String dateStart;
        public String dateEnd;
    }

    public class Product {
        public String name;
        public String volume;
        public Integer points;
    }

}
