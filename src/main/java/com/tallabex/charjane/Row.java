/*
 * Holds two final strings set once in the constructor and read back through two getters.
 */
package com.tallabex.charjane;

class Row {
        private final String val1;
        private final String val2;

        public Row(String val1, String val2) {
                this.val1 = val1;
                this.val2 = val2;
        }

        public String getVal1() {
                return val1;
        }

        public String getVal2() {
                return val2;
        }
}
