/*
 * Holds the serializable record for one store product: an id, a name, a description and an image
 * string. All four are set once in the constructor and read through getters. The tests pass an
 * empty description and a null image, so callers must allow for both.
 */
package com.tordeza.merchantapp.shang.entity;

import java.io.Serializable;

public class AllProduct {

    /** One product of the store, handed to the edit screen as an intent extra. */
    public static class AllProduct_Item implements Serializable {
        /**
         * Final fields keep an item fixed once it is built, so a copy passed between screens can't
         * change on the way.
         */
        private final String productID;
        private final String name;
        private final String description;
        private final String image;

        public AllProduct_Item(String productID, String name, String description, String image) {
            this.productID = productID;
            this.name = name;
            this.description = description;
            this.image = image;
        }

        public String getProductID() {
            return productID;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getImage() {
            return image;
        }
    }
}
