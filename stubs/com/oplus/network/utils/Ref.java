/* Stand-in for the phone maker's platform holder class (com.oplus.network.utils.Ref). */
package com.oplus.network.utils;

public class Ref {
    public static class ObjectRef {
        public Object element;
        public boolean update;

        @Override
        public String toString() {
            return "ObjectRef{" + element + ", update=" + update + "}";
        }
    }
}
