/*
 * Declares a dark-color observer interface and an abstract base class that implements it.
 */
package com.garberex.appcompat.darkmode;

import java.util.ArrayList;

public class COUIDarkModeHelper {
    public COUIDarkModeHelper() {
        new ArrayList<>();
    }

    public interface ICOUIDarkColorObserver {

    }

    public abstract static class COUIDarkColorObserver implements ICOUIDarkColorObserver {
    }
}
