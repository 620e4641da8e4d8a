/*
 * Holds the serializable record for one store category: an id, a name and an image string. All
 * three are set once in the constructor and read through getters. The tests show the image may be
 * null.
 */
package com.tordeza.merchantapp.shang.entity;

import java.io.Serializable;

public class AllCategory {

    /** One category of the store, handed to the edit screen as an intent extra. */
    public static class AllCategory_Item implements Serializable {
        /**
         * Final fields keep an item fixed once it is built, so a copy passed between screens can't
         * change on the way.
         */
        private final String categoryID;
        private final String name;
        private final String image;

        public AllCategory_Item(String categoryID, String name, String image) {
            this.categoryID = categoryID;
            this.name = name;
            this.image = image;
        }

        public String getCategoryID() {
            return categoryID;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }
    }
}
