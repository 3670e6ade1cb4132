package org.lorlerix.utils;

public class Constants {

    // a node_modules folder at any depth, and everything under it
    public static final String NODE_MODULES_PATTERN = "**/node_modules/**";
}
