/*
 * Declares three public string constants, each value being this package's qualified name followed
 * by the constant's own name.
 */
package com.ralledor.mobile.restaurantinstantview.utils;

public class ConstantManager {

    public static final String USERNAME = "com.ralledor.mobile.restaurantinstantview.utils.USERNAME";
    public static final String PASSWORD = "com.ralledor.mobile.restaurantinstantview.utils.PASSWORD";
    public static final String SHARED_PREFERENCES = "com.ralledor.mobile.restaurantinstantview.utils.SHARED_PREFERENCES";

}
